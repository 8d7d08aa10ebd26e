/*
 * Holds one consume record, with plain getters and setters and no checks. ConsumeStatusText reads
 * status and transferVoucher from it to build the status description. The nested orderAudit
 * carries the audit entry, and the whole object, audit included, can be serialized.
 */
package com.elmevan.exsd.consume.vo;

import java.io.Serializable;

/**
 * @description: 消费实体
 * @className: ConsumeVo
 */
public class ConsumeVo implements Serializable{
    private String commodityName;
    private String consumptionCertificate;
    /**
     * This amount, rangliMoney and transferMoney are all kept as strings, so any sum or comparison
     * must parse them first.
     */
    private String consumptionMoney;
    private String createTime;
    /**
     * Unlike the string fields, id and userId start at 0 rather than null when never set.
     */
    private int id;
    /**
     * May be null; the accessors do no null handling, so readers must check it before using its
     * fields.
     */
    private ConsumeAuditVo orderAudit;
    private String orderNo;//订单号
    private String physicalPic;
    private String rangliMoney;
    private String shopsName;//店铺名
    /**
     * A numeric code kept as a string. ConsumeStatusText converts it and recognizes 0 to 7, so any
     * other value yields no description.
     */
    private String status;
    private String transferMoney;
    private String transferUserName;
    /**
     * Besides holding the voucher, its emptiness decides which failure text statuses 3 and 7 show,
     * so clearing it changes the displayed status.
     */
    private String transferVoucher;
    private String userCode;
    private int userId;

    public String getCommodityName() {
        return commodityName;
    }

    public String getConsumptionCertificate() {
        return consumptionCertificate;
    }

    public String getConsumptionMoney() {
        return consumptionMoney;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getId() {
        return id;
    }

    public ConsumeAuditVo getOrderAudit() {
        return orderAudit;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getPhysicalPic() {
        return physicalPic;
    }

    public String getRangliMoney() {
        return rangliMoney;
    }

    public String getShopsName() {
        return shopsName;
    }

    public String getStatus() {
        return status;
    }

    public String getTransferMoney() {
        return transferMoney;
    }

    public String getTransferUserName() {
        return transferUserName;
    }

    public String getTransferVoucher() {
        return transferVoucher;
    }

    public String getUserCode() {
        return userCode;
    }

    public int getUserId() {
        return userId;
    }

    public void setCommodityName(String commodityName) {
        this.commodityName = commodityName;
    }

    public void setConsumptionCertificate(String consumptionCertificate) {
        this.consumptionCertificate = consumptionCertificate;
    }

    public void setConsumptionMoney(String consumptionMoney) {
        this.consumptionMoney = consumptionMoney;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOrderAudit(ConsumeAuditVo orderAudit) {
        this.orderAudit = orderAudit;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setPhysicalPic(String physicalPic) {
        this.physicalPic = physicalPic;
    }

    public void setRangliMoney(String rangliMoney) {
        this.rangliMoney = rangliMoney;
    }

    public void setShopsName(String shopsName) {
        this.shopsName = shopsName;
    }

    /**
     * A code that ConsumeStatusText does not recognize makes it return null for this record.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public void setTransferMoney(String transferMoney) {
        this.transferMoney = transferMoney;
    }

    public void setTransferUserName(String transferUserName) {
        this.transferUserName = transferUserName;
    }

    public void setTransferVoucher(String transferVoucher) {
        this.transferVoucher = transferVoucher;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
