/*
 * Carries one audit entry's opinion, status, time and id, all as strings, with plain accessors.
 * ConsumeVo holds it in its orderAudit field, so it implements Serializable; otherwise serializing
 * a ConsumeVo with an audit attached would fail.
 */
package com.elmevan.exsd.consume.vo;

import java.io.Serializable;

/**
 * @description: 消费审核实体
 * @className: ConsumeAuditVo
 */
public class ConsumeAuditVo implements Serializable{
    private String auditOpinion;
    private String auditStatus;
    private String auditTime;
    private String id;

    public String getAuditOpinion() {
        return auditOpinion;
    }

    public String getAuditStatus() {
        return auditStatus;
    }

    public String getAuditTime() {
        return auditTime;
    }

    public String getId() {
        return id;
    }

    public void setAuditOpinion(String auditOpinion) {
        this.auditOpinion = auditOpinion;
    }

    public void setAuditStatus(String auditStatus) {
        this.auditStatus = auditStatus;
    }

    public void setAuditTime(String auditTime) {
        this.auditTime = auditTime;
    }

    public void setId(String id) {
        this.id = id;
    }
}
