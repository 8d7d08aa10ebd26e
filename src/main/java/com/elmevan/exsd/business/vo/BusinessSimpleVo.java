/*
 * Holds a merchant summary as a serializable bean whose getters and setters store and return each
 * field unchanged, with no checks or conversions. It also carries a list of BusinessGroupVo
 * entries, stored by reference. The list passed to the setter is the same list a caller later
 * reads back and can edit.
 */
package com.elmevan.exsd.business.vo;

import java.io.Serializable;
import java.util.List;

/**
 * 商户信息
 */
public class BusinessSimpleVo implements Serializable {

    /**
     * classificationId is a String here, while BusinessVo stores the same-named field as an int,
     * so copying between the two needs an explicit conversion.
     */
    private String classificationId;
    private String classificationName;
    /**
     * distance is kept as text, so this class does no numeric comparison or unit handling. Sorting
     * by it as a string would put "10" before "9".
     */
    private String distance;
    private int id;
    private String licenseNumber;
    private String mainBusiness;
    private String shopsAddress;
    private String shopsLinkman;
    private String shopsLinkphone;
    private String shopsName;
    private String shopsPic;
    private String summary;
    /**
     * facadePhoto and shopsPic are separate strings, and neither accessor reads or changes the
     * other.
     */
    private String facadePhoto;
    /**
     * Java serialization of this object with a non-empty commodityGroupEntitylist requires both
     * the list implementation and each element's class to be serializable.
     */
    private List<BusinessGroupVo> commodityGroupEntitylist;

    public String getClassificationId() {
        return classificationId;
    }

    public String getClassificationName() {
        return classificationName;
    }

    public String getDistance() {
        return distance;
    }

    public int getId() {
        return id;
    }

    public String getLicenseNumber() {
        return licenseNumber;
    }

    public String getMainBusiness() {
        return mainBusiness;
    }

    public String getShopsAddress() {
        return shopsAddress;
    }

    public String getShopsLinkman() {
        return shopsLinkman;
    }

    public String getShopsLinkphone() {
        return shopsLinkphone;
    }

    public String getShopsName() {
        return shopsName;
    }

    public String getShopsPic() {
        return shopsPic;
    }

    public String getSummary() {
        return summary;
    }

    public void setClassificationId(String classificationId) {
        this.classificationId = classificationId;
    }

    public void setClassificationName(String classificationName) {
        this.classificationName = classificationName;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLicenseNumber(String licenseNumber) {
        this.licenseNumber = licenseNumber;
    }

    public void setMainBusiness(String mainBusiness) {
        this.mainBusiness = mainBusiness;
    }

    public void setShopsAddress(String shopsAddress) {
        this.shopsAddress = shopsAddress;
    }

    public void setShopsLinkman(String shopsLinkman) {
        this.shopsLinkman = shopsLinkman;
    }

    public void setShopsLinkphone(String shopsLinkphone) {
        this.shopsLinkphone = shopsLinkphone;
    }

    public void setShopsName(String shopsName) {
        this.shopsName = shopsName;
    }

    public void setShopsPic(String shopsPic) {
        this.shopsPic = shopsPic;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public List<BusinessGroupVo> getCommodityGroupEntitylist() {
        return commodityGroupEntitylist;
    }

    public void setCommodityGroupEntitylist(List<BusinessGroupVo> commodityGroupEntitylist) {
        this.commodityGroupEntitylist = commodityGroupEntitylist;
    }

    public String getFacadePhoto() {
        return facadePhoto;
    }

    public void setFacadePhoto(String facadePhoto) {
        this.facadePhoto = facadePhoto;
    }
}
