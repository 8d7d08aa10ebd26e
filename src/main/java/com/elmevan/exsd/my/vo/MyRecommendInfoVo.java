/*
 * Holds one user whom the current user recommended, as a serializable, read-only value: user code,
 * phone, real name and the registration time kept as a string.
 */
package com.elmevan.exsd.my.vo;

import java.io.Serializable;

/**
 * @Description: 我推荐的用户
 */
public class MyRecommendInfoVo implements Serializable {
	private String userCode;
	private String phone;
	private String realName;
	/** 注册时间(Unix 秒) */
	private String createTime;

	public String getUserCode() {
		return userCode;
	}

	public String getPhone() {
		return phone;
	}

	public String getRealName() {
		return realName;
	}

	public String getCreateTime() {
		return createTime;
	}
}
