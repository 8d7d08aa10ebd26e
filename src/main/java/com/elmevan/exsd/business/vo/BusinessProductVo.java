/*
 * Holds one product record as a serializable bean. Its private fields are reached only through
 * getters and setters that store and return values unchanged, with no validation, defaults or
 * derived values. The product's attached files are carried as a list of nested
 * CommodityAffixEntityListBean objects, so a product and its attachments serialize together as one
 * object graph. No method reads any field other than its own. Setters may therefore be called in
 * any order, and a field left unset keeps the Java default: 0 for numbers, null for strings and
 * lists.
 */
package com.elmevan.exsd.business.vo;

import java.io.Serializable;
import java.util.List;

/**
 * 商品信息
 */
public class BusinessProductVo implements Serializable{

    private String tag;
    /**
     * Times are kept as raw long values, and this class does no unit conversion on them. An unset
     * time reads back as 0, which a caller cannot tell apart from a real zero.
     */
    private long marketTime;
    private int commodityTypeId;
    private int shopsId;
    private String shopsName;
    private String groupName;
    /**
     * price is a float while the other monetary fields are double, so it keeps only about seven
     * significant digits. For example, setPrice(0.1f) followed by widening getPrice() to double
     * gives 0.10000000149011612.
     */
    private float price;
    private String typeName;
    private double integral;
    private double commodityMarketPrice;
    private String commodityWeight;
    private String remark;
    /**
     * The is* flags (isDiscount, isSelling, isNew, isRecommend) and status are free-form strings
     * rather than booleans or enums. The class accepts any value, including null, so whoever fills
     * the object decides what each value means.
     */
    private String isDiscount;
    private int commoditySort;
    private int createUser;
    private String failureReason;
    private long updateTime;
    private String isSelling;
    private long shelvesTime;
    private String isNew;
    private String status;
    /**
     * id is a primitive int, so an object built without setId reports id 0 rather than null.
     */
    private int id;
    private String commodityName;
    private double commoditySellingPrice;
    private String businessAddress;
    private double commodityDiscount;
    private long createTime;
    private int groupId;
    private String commodityNum;
    private String manufacturer;
    private int updateUser;
    /**
     * commodityPicture and commodityAffixEntityList are stored by reference: the setters keep the
     * caller's list and the getters hand back that same list. Adding to a list obtained from a
     * getter therefore also changes this object.
     */
    private List<String> commodityPicture;
    private List<CommodityAffixEntityListBean> commodityAffixEntityList;
    private String description;
    private String isRecommend;

    public String getDescription() {
        return description;
    }

    public String getIsRecommend() {
        return isRecommend;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIsRecommend(String isRecommend) {
        this.isRecommend = isRecommend;
    }

    public String getTag() {
        return tag;
    }

    public long getMarketTime() {
        return marketTime;
    }

    public int getCommodityTypeId() {
        return commodityTypeId;
    }

    public int getShopsId() {
        return shopsId;
    }

    public String getShopsName() {
        return shopsName;
    }

    public String getGroupName() {
        return groupName;
    }

    public float getPrice() {
        return price;
    }

    public String getTypeName() {
        return typeName;
    }

    public double getIntegral() {
        return integral;
    }

    public double getCommodityMarketPrice() {
        return commodityMarketPrice;
    }

    public String getCommodityWeight() {
        return commodityWeight;
    }

    public String getRemark() {
        return remark;
    }

    public String getIsDiscount() {
        return isDiscount;
    }

    public int getCommoditySort() {
        return commoditySort;
    }

    public int getCreateUser() {
        return createUser;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public String getIsSelling() {
        return isSelling;
    }

    public long getShelvesTime() {
        return shelvesTime;
    }

    public String getIsNew() {
        return isNew;
    }

    public String getStatus() {
        return status;
    }

    public int getId() {
        return id;
    }

    public String getCommodityName() {
        return commodityName;
    }

    public double getCommoditySellingPrice() {
        return commoditySellingPrice;
    }

    public String getBusinessAddress() {
        return businessAddress;
    }

    public double getCommodityDiscount() {
        return commodityDiscount;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getCommodityNum() {
        return commodityNum;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public int getUpdateUser() {
        return updateUser;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setMarketTime(long marketTime) {
        this.marketTime = marketTime;
    }

    public void setCommodityTypeId(int commodityTypeId) {
        this.commodityTypeId = commodityTypeId;
    }

    public void setShopsId(int shopsId) {
        this.shopsId = shopsId;
    }

    public void setShopsName(String shopsName) {
        this.shopsName = shopsName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public void setIntegral(double integral) {
        this.integral = integral;
    }

    public void setCommodityMarketPrice(double commodityMarketPrice) {
        this.commodityMarketPrice = commodityMarketPrice;
    }

    public void setCommodityWeight(String commodityWeight) {
        this.commodityWeight = commodityWeight;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setIsDiscount(String isDiscount) {
        this.isDiscount = isDiscount;
    }

    public void setCommoditySort(int commoditySort) {
        this.commoditySort = commoditySort;
    }

    public void setCreateUser(int createUser) {
        this.createUser = createUser;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setIsSelling(String isSelling) {
        this.isSelling = isSelling;
    }

    public void setShelvesTime(long shelvesTime) {
        this.shelvesTime = shelvesTime;
    }

    public void setIsNew(String isNew) {
        this.isNew = isNew;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCommodityName(String commodityName) {
        this.commodityName = commodityName;
    }

    public void setCommoditySellingPrice(double commoditySellingPrice) {
        this.commoditySellingPrice = commoditySellingPrice;
    }

    public void setBusinessAddress(String businessAddress) {
        this.businessAddress = businessAddress;
    }

    public void setCommodityDiscount(double commodityDiscount) {
        this.commodityDiscount = commodityDiscount;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setCommodityNum(String commodityNum) {
        this.commodityNum = commodityNum;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setUpdateUser(int updateUser) {
        this.updateUser = updateUser;
    }

    public List<String> getCommodityPicture() {
        return commodityPicture;
    }

    public void setCommodityPicture(List<String> commodityPicture) {
        this.commodityPicture = commodityPicture;
    }

    /**
     * Returns null until setCommodityAffixEntityList has been called, so callers iterating the
     * result need a null check.
     */
    public List<CommodityAffixEntityListBean> getCommodityAffixEntityList() {
        return commodityAffixEntityList;
    }

    public void setCommodityAffixEntityList(List<CommodityAffixEntityListBean> commodityAffixEntityList) {
        this.commodityAffixEntityList = commodityAffixEntityList;
    }

    /**
     * Static nested class, so its instances hold no reference to an enclosing product and can be
     * created or serialized on their own. It implements Serializable because Java serialization of
     * a product with a non-empty attachment list throws NotSerializableException if any element's
     * class is not serializable.
     */
    public static class CommodityAffixEntityListBean implements Serializable{

        /**
         * filePath is kept as a plain string, and nothing here checks its format or whether it
         * points to anything.
         */
        private String filePath;
        /**
         * affixType and remark are typed as Object, so any value is accepted. For Java
         * serialization to succeed, the value actually stored must itself be serializable.
         */
        private Object affixType;
        private long createTime;
        private int productId;
        private int shopsId;
        /**
         * id and shopsId here are the attachment's own fields and are not kept in step with the
         * enclosing product's id or shopsId. Any link between them is up to whoever fills both
         * objects.
         */
        private int id;
        private Object remark;

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public Object getAffixType() {
            return affixType;
        }

        public void setAffixType(Object affixType) {
            this.affixType = affixType;
        }

        public long getCreateTime() {
            return createTime;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public int getProductId() {
            return productId;
        }

        public void setProductId(int productId) {
            this.productId = productId;
        }

        public int getShopsId() {
            return shopsId;
        }

        public void setShopsId(int shopsId) {
            this.shopsId = shopsId;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public Object getRemark() {
            return remark;
        }

        public void setRemark(Object remark) {
            this.remark = remark;
        }
    }
}
