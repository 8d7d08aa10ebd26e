/*
 * Serializable bean for a user's profile and account figures. Balances, points, sex, level and
 * real-name flag are kept as strings exactly as set, while shop status, user id, user type and id
 * are ints. No method converts, validates or derives any value. Each getter returns its field and
 * each setter overwrites it.
 */
package com.elmevan.exsd.my.vo;

import java.io.Serializable;

/**
 * @Description: 用户信息
 */
public class UserInfoVo implements Serializable {

    /** 可用余额 */
    private String overMoney;
    /** 冻结余额 */
    private String freezeMoney;
    /** 性别 */
    private String sex;
    /** 出生年月日 */
    private String brithday;
    /** 邮箱 */
    private String email;
    /** 真实姓名 */
    private String realName;
    /** 个人代码 */
    private String userCode;
    /** 电话号码 */
    private String phone;
    /** 是否实名认证 */
    private String isRealName;

    /** 商家状态 */
    private int shopsStatus;
    /** 用户id */
    private int userId;
    /** 用户等级 */
    private String userLev;
    /** 用户类型 */
    private int userTypeId;
    /** 用户头像 */
    private String logoImg;
    /** 用户名 */
    private String userName;
    /** 积分 */
    private String integral;
    /** 积分 A */
    private String integralA;
    /** 积分 B */
    private String integralB;

    /** id */
    private int id;

    /**
     * Available balance stays a string, so any arithmetic needs parsing by the caller.
     */
    public String getOverMoney() {
        return overMoney;
    }

    public void setOverMoney(final String overMoney) {
        this.overMoney = overMoney;
    }

    /**
     * Frozen balance, also an unparsed string.
     */
    public String getFreezeMoney() {
        return freezeMoney;
    }

    public void setFreezeMoney(final String freezeMoney) {
        this.freezeMoney = freezeMoney;
    }

    /**
     * Sex is a String here. AvatarHelper.getSexLabel takes an int, so the value must be parsed
     * before it can be passed there.
     */
    public String getSex() {
        return sex;
    }

    public void setSex(final String sex) {
        this.sex = sex;
    }

    /**
     * The accessor pair keeps the field's spelling "brithday", so callers must use getBrithday and
     * setBrithday.
     */
    public String getBrithday() {
        return brithday;
    }

    public void setBrithday(final String brithday) {
        this.brithday = brithday;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(final String realName) {
        this.realName = realName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(final String phone) {
        this.phone = phone;
    }

    /**
     * The real-name flag is a String, not a boolean. Comparisons must be string comparisons.
     */
    public String getIsRealName() {
        return isRealName;
    }

    public void setIsRealName(final String isRealName) {
        this.isRealName = isRealName;
    }

    /**
     * Int fields such as shop status read 0 when never set.
     */
    public int getShopsStatus() {
        return shopsStatus;
    }

    public void setShopsStatus(final int shopsStatus) {
        this.shopsStatus = shopsStatus;
    }

    /**
     * userId and id are two separate int fields. Setting one does not change the other.
     */
    public int getUserId() {
        return userId;
    }

    public void setUserId(final int userId) {
        this.userId = userId;
    }

    public String getUserLev() {
        return userLev;
    }

    public void setUserLev(final String userLev) {
        this.userLev = userLev;
    }

    public int getUserTypeId() {
        return userTypeId;
    }

    public void setUserTypeId(final int userTypeId) {
        this.userTypeId = userTypeId;
    }

    public String getLogoImg() {
        return logoImg;
    }

    public void setLogoImg(final String logoImg) {
        this.logoImg = logoImg;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    /**
     * integral, integralA and integralB are three independent strings. None is computed from the
     * others.
     */
    public String getIntegral() {
        return integral;
    }

    public void setIntegral(String integral) {
        this.integral = integral;
    }

    public String getIntegralA() {
        return integralA;
    }

    public void setIntegralA(String integralA) {
        this.integralA = integralA;
    }

    public String getIntegralB() {
        return integralB;
    }

    public void setIntegralB(String integralB) {
        this.integralB = integralB;
    }

    /**
     * User code string, stored as given.
     */
    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
