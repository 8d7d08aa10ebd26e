/*
 * A serializable record of one integral list entry. It holds the buyer and seller codes, shop
 * name, integral values, source, creation time and a revenue or expenditure type. All fields
 * except id are strings, so any numeric use has to parse them. toString prints every field on one
 * line.
 */
package com.elmevan.exsd.integral.vo;

import java.io.Serializable;

public class IntegralListVo implements Serializable {
    private int id;
    private String buyersCode;
    private String sellerCode;
    private String shoppName;
    /**
     * Kept as a String like integralValueE. The two are separate fields with separate accessors.
     */
    private String integralValue;
    private String integralSource;
    private String createTime;
    private String revenueExpenditureType;
    // 积分E
    private String integralValueE;

    public String getBuyersCode() {
        return buyersCode;
    }

    public void setBuyersCode(String buyersCode) {
        this.buyersCode = buyersCode;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIntegralSource() {
        return integralSource;
    }

    public void setIntegralSource(String integralSource) {
        this.integralSource = integralSource;
    }

    public String getIntegralValue() {
        return integralValue;
    }

    public void setIntegralValue(String integralValue) {
        this.integralValue = integralValue;
    }

    public String getIntegralValueE() {
        return integralValueE;
    }

    public void setIntegralValueE(String integralValueE) {
        this.integralValueE = integralValueE;
    }

    public String getRevenueExpenditureType() {
        return revenueExpenditureType;
    }

    public void setRevenueExpenditureType(String revenueExpenditureType) {
        this.revenueExpenditureType = revenueExpenditureType;
    }

    public String getSellerCode() {
        return sellerCode;
    }

    public void setSellerCode(String sellerCode) {
        this.sellerCode = sellerCode;
    }

    public String getShoppName() {
        return shoppName;
    }

    public void setShoppName(String shoppName) {
        this.shoppName = shoppName;
    }

    @Override
    public String toString() {
        // The label printed is "ListBean", not the class name. Only some values are quoted:
        // integralValue, integralSource, createTime and revenueExpenditureType appear as 'value',
        // and the codes, shop name and integralValueE appear bare.
        return "ListBean{" +
                "id=" + id +
                ", revenueExpenditureType='" + revenueExpenditureType + '\'' +
                ", buyersCode=" + buyersCode +
                ", sellerCode=" + sellerCode +
                ", shoppName=" + shoppName +
                ", integralValue='" + integralValue + '\'' +
                ", integralValueE=" + integralValueE +
                ", integralSource='" + integralSource + '\'' +
                ", createTime='" + createTime + '\'' +
                '}';
    }
}
