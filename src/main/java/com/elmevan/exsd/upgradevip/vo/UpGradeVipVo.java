package com.elmevan.exsd.upgradevip.vo;

import java.io.Serializable;

/**
 * @Description: 升级会员审核结果
 */
public class UpGradeVipVo implements Serializable {
	/** -1:未申请 0:审核失败 1:审核中 2:审核成功 */
	private String auditStatus;
	/** 审核意见 */
	private String auditOpinion;

	public String getAuditStatus() {
		return auditStatus;
	}

	public String getAuditOpinion() {
		return auditOpinion;
	}
}
