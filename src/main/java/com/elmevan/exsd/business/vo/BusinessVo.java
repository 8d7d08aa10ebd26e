/*
 * Holds a merchant application record as a serializable bean covering shop details, contact,
 * region codes, classification, bank details, identity and license pictures, and audit results.
 * Each getter returns and each setter replaces exactly one field, with no validation, so the
 * object never rejects or normalizes input. Every field is non-transient, so Java serialization
 * writes all of them, including cardNo and the picture fields.
 */
package com.elmevan.exsd.business.vo;

import java.io.Serializable;

/**
 * 商户信息
 */
public class BusinessVo implements Serializable{

    /**
     * auditOpinion and auditStatus are independent fields: nothing here ties them together, so
     * either can be set without the other.
     */
    private String auditOpinion;
    private String cardNo;
    private String holdPic;
    private String proxyPic;
    private String shopsName;
    private String shopsAddress;
    /**
     * area, province, city and county are primitive ints, so an unset region reads as 0 and a
     * caller cannot tell a missing code from a code of 0.
     */
    private int area;
    private int province;
    private int city;
    private int county;
    /**
     * banks, branch and cardNo are plain strings with no format check. Because they are strings,
     * leading zeros in an account number are kept as given.
     */
    private String banks;
    /**
     * classificationId is an int here but a String in BusinessSimpleVo, so moving the value
     * between the two classes needs a parse or toString. classificationName is stored separately
     * and is not looked up from the id.
     */
    private int classificationId;
    private String auditStatus;
    private String realName;
    private String shopsLinkman;
    /**
     * legalPic and legalPic1 are two independent picture strings, and setting one never affects
     * the other.
     */
    private String legalPic;
    private String legalPic1;
    private String licenseNumber;
    private String shopsLinkphone;
    private String businessLicense;
    private String classificationName;
    private String branch;
    private String facadePhoto;
    /**
     * shopsAddress2 is separate from shopsAddress, and neither setter reads or updates the other.
     */
    private String shopsAddress2;

    public String getAuditOpinion() {
        return auditOpinion;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getHoldPic() {
        return holdPic;
    }

    public String getProxyPic() {
        return proxyPic;
    }

    public String getShopsName() {
        return shopsName;
    }

    public String getShopsAddress() {
        return shopsAddress;
    }

    public int getArea() {
        return area;
    }

    public int getProvince() {
        return province;
    }

    public int getCity() {
        return city;
    }

    public int getCounty() {
        return county;
    }

    public String getBanks() {
        return banks;
    }

    public int getClassificationId() {
        return classificationId;
    }

    public String getAuditStatus() {
        return auditStatus;
    }

    public String getRealName() {
        return realName;
    }

    public String getShopsLinkman() {
        return shopsLinkman;
    }

    public String getLegalPic() {
        return legalPic;
    }

    public String getLegalPic1() {
        return legalPic1;
    }

    public String getLicenseNumber() {
        return licenseNumber;
    }

    public String getShopsLinkphone() {
        return shopsLinkphone;
    }

    public String getBusinessLicense() {
        return businessLicense;
    }

    public String getClassificationName() {
        return classificationName;
    }

    public String getBranch() {
        return branch;
    }

    public void setAuditOpinion(String auditOpinion) {
        this.auditOpinion = auditOpinion;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public void setHoldPic(String holdPic) {
        this.holdPic = holdPic;
    }

    public void setProxyPic(String proxyPic) {
        this.proxyPic = proxyPic;
    }

    public void setShopsName(String shopsName) {
        this.shopsName = shopsName;
    }

    public void setShopsAddress(String shopsAddress) {
        this.shopsAddress = shopsAddress;
    }

    public void setArea(int area) {
        this.area = area;
    }

    public void setProvince(int province) {
        this.province = province;
    }

    public void setCity(int city) {
        this.city = city;
    }

    public void setCounty(int county) {
        this.county = county;
    }

    public void setBanks(String banks) {
        this.banks = banks;
    }

    public void setClassificationId(int classificationId) {
        this.classificationId = classificationId;
    }

    public void setAuditStatus(String auditStatus) {
        this.auditStatus = auditStatus;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setShopsLinkman(String shopsLinkman) {
        this.shopsLinkman = shopsLinkman;
    }

    public void setLegalPic(String legalPic) {
        this.legalPic = legalPic;
    }

    public void setLegalPic1(String legalPic1) {
        this.legalPic1 = legalPic1;
    }

    public void setLicenseNumber(String licenseNumber) {
        this.licenseNumber = licenseNumber;
    }

    public void setShopsLinkphone(String shopsLinkphone) {
        this.shopsLinkphone = shopsLinkphone;
    }

    public void setBusinessLicense(String businessLicense) {
        this.businessLicense = businessLicense;
    }

    public void setClassificationName(String classificationName) {
        this.classificationName = classificationName;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getFacadePhoto() {
        return facadePhoto;
    }

    public void setFacadePhoto(String facadePhoto) {
        this.facadePhoto = facadePhoto;
    }

    public String getShopsAddress2() {
        return shopsAddress2;
    }

    public void setShopsAddress2(String shopsAddress2) {
        this.shopsAddress2 = shopsAddress2;
    }
}
