/*
 * Carries the VIP upgrade review state as a serializable, read-only value: the status string and
 * the reviewer's opinion.
 */
package com.elmevan.exsd.upgradevip.vo;

import java.io.Serializable;

/**
 * 升级 VIP 审核状态
 */
public class UpGradeVipVo implements Serializable {
	/** -1 未申请，0 审核失败，1 审核中，2 审核通过 */
	private String auditStatus;
	private String auditOpinion;

	public String getAuditStatus() {
		return auditStatus;
	}

	public String getAuditOpinion() {
		return auditOpinion;
	}
}
