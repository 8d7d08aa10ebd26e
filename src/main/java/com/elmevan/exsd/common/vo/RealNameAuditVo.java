/*
 * Carries the real-name review record: the name, the ID card number, the review status and the
 * reviewer's opinion, all as strings with read-only getters.
 */
package com.elmevan.exsd.common.vo;

import java.io.Serializable;

/**
 * 实名认证审核信息
 */
public class RealNameAuditVo implements Serializable {
	private String realName;
	private String idCard;
	/** 0:审核未通过 其它:审核中 */
	private String status;
	/** 审核意见 */
	private String opinion;

	public String getRealName() {
		return realName;
	}

	public String getIdCard() {
		return idCard;
	}

	public String getStatus() {
		return status;
	}

	public String getOpinion() {
		return opinion;
	}
}
