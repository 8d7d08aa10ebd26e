/*
 * Serializable bean for a login result: the user info object, an expiry as a long, and a token
 * string. No field is checked or derived.
 */
package com.elmevan.exsd.my.vo;

import java.io.Serializable;

/**
 * @Description: 登陆业务实体
 */
public class LoginVo implements Serializable {
	/** 用户信息 */
	private UserInfoVo data;
	/** 到期时间 */
	private long expiry;
	/** 令牌 */
	private String token;

	public UserInfoVo getData() {
		return data;
	}

	public void setData(UserInfoVo data) {
		this.data = data;
	}

	/**
	 * Expiry stays 0 until setExpiry is called.
	 */
	public long getExpiry() {
		return expiry;
	}

    public void setExpiry(final long expiry) {
		this.expiry = expiry;
	}

	public String getToken() {
		return token;
	}

    public void setToken(final String token) {
		this.token = token;
	}
}
