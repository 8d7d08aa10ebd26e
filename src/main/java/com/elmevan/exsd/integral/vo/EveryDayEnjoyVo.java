/*
 * A serializable row of the daily list. EveryDayEnjoyFragment parses it from the server reply and
 * shows its date and integralValue in each list row. The other fields are stored and exposed
 * through plain getters and setters without further logic.
 */
package com.elmevan.exsd.integral.vo;

import java.io.Serializable;

public class EveryDayEnjoyVo implements Serializable{

    private int id;
    private String userType;
    /**
     * A boxed Integer, so it can stay null when absent, unlike id, which defaults to 0.
     */
    private Integer userId;

    private String date;
    /**
     * Kept as a String and handed to StringUtil.formatAmount for display. integralTotal, by
     * contrast, is a float.
     */
    private String integralValue;
    private float integralTotal;
    /**
     * Shares its name with the conditionDate parameter that the fragment sends when requesting
     * this list.
     */
    private String conditionDate;
    private String startDate;
    private String endDate;

    public String getConditionDate() {
        return conditionDate;
    }

    public void setConditionDate(String conditionDate) {
        this.conditionDate = conditionDate;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public float getIntegralTotal() {
        return integralTotal;
    }

    public void setIntegralTotal(float integralTotal) {
        this.integralTotal = integralTotal;
    }

    public String getIntegralValue() {
        return integralValue;
    }

    public void setIntegralValue(String integralValue) {
        this.integralValue = integralValue;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }
}
