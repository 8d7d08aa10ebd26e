/*
 * Shared by two lists: a shop category fills id and name, a commodity group fills id and
 * groupName.
 */
package com.elmevan.exsd.business.vo;

import java.io.Serializable;

/**
 * A shop category ({id, name}) or a commodity group ({id, groupName}).
 */
public class BusinessGroupVo implements Serializable {

    private int id;
    private String name;
    /**
     * GroupAdapter reads this as the row title and the rename default.
     */
    private String groupName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroupName() {
        return groupName;
    }
}
