/*
 * Holds one type record (id, name, status and create/update fields) as a serializable bean whose
 * getters and setters copy values in and out without checks.
 */
package com.elmevan.exsd.business.vo;

import java.io.Serializable;

public class BusinessTypeVo implements Serializable{

    /**
     * createTime and updateTime are raw long values and createUser and updateUser are int values.
     * Any of them left unset reads back as 0.
     */
    private long createTime;
    private int createUser;
    private int id;
    /**
     * status is an unconstrained string: the class sets no allowed values for it and accepts null.
     */
    private String status;
    private String typeName;
    private long updateTime;
    private int updateUser;

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getCreateUser() {
        return createUser;
    }

    public void setCreateUser(int createUser) {
        this.createUser = createUser;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getUpdateUser() {
        return updateUser;
    }

    public void setUpdateUser(int updateUser) {
        this.updateUser = updateUser;
    }
}
