/*
 * One region entry, whose parentId points to the id of the entry one level up.
 */
package com.elmevan.exsd.common.vo;

/**
 * One province, city or district.
 */
public class RegionItemVo {

    private int id;
    private int parentId;
    private String name;

    public int getId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }
}
