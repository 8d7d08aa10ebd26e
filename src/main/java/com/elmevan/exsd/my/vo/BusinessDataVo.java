/*
 * Serializable bean for business figures: a count as an int, plus money totals and two proportions
 * held as unparsed strings. It has no logic beyond getters and setters.
 */
package com.elmevan.exsd.my.vo;

import java.io.Serializable;

/**
 * @Description: 商务数据实体
 */
public class BusinessDataVo implements Serializable {
	/** 商务数量 */
	private int businessNum;
	/** 分红总额 */
	private String totalShareMoney;
	/** 昨日金额 */
	private String yesterdayMoney;
	/**
	 * The accessors for this field are named geteProportion and seteProportion, with a lowercase e
	 * after get/set. Callers must use those exact names.
	 */
	private String eProportion;
	private String jeProportion;

	public String geteProportion() {
		return eProportion;
	}

	public void seteProportion(String eProportion) {
		this.eProportion = eProportion;
	}

	public String getJeProportion() {
		return jeProportion;
	}

	public void setJeProportion(String jeProportion) {
		this.jeProportion = jeProportion;
	}

	public String getTotalShareMoney() {
		return totalShareMoney;
	}

	public void setTotalShareMoney(String totalShareMoney) {
		this.totalShareMoney = totalShareMoney;
	}

	public String getYesterdayMoney() {
		return yesterdayMoney;
	}

	public void setYesterdayMoney(String yesterdayMoney) {
		this.yesterdayMoney = yesterdayMoney;
	}

	public int getBusinessNum() {
		return businessNum;
	}

	public void setBusinessNum(int businessNum) {
		this.businessNum = businessNum;
	}
}
