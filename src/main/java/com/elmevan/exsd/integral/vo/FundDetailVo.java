/*
 * A serializable record of one fund transaction, with its id, creation and audit times, source
 * type and float amount. Its only logic is a readable toString.
 */
package com.elmevan.exsd.integral.vo;

import java.io.Serializable;

public class FundDetailVo implements Serializable {
    private int id;
    private String createTime;
    private String sourceType;
    private float transactionMoney;
    private String auditTime;

    public String getAuditTime() {
        return auditTime;
    }

    public void setAuditTime(String auditTime) {
        this.auditTime = auditTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    /**
     * The parameter uses snake case, but the value is stored in the camelCase field that the
     * getter reads.
     */
    public void setCreateTime(String create_time) {
        this.createTime = create_time;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String source_type) {
        this.sourceType = source_type;
    }

    public float getTransactionMoney() {
        return transactionMoney;
    }

    public void setTransactionMoney(float transactionMoney) {
        this.transactionMoney = transactionMoney;
    }

    /**
     * Quotes the string fields and leaves the numeric ones bare, for example id=3 and
     * createTime='x'.
     */
    @Override
    public String toString() {
        return "FundDetailVo{" +
                "id=" + id +
                ", createTime='" + createTime + '\'' +
                ", sourceType='" + sourceType + '\'' +
                ", transactionMoney=" + transactionMoney +
                ", auditTime='" + auditTime + '\'' +
                '}';
    }
}
