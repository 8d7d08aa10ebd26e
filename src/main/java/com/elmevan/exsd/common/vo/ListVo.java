/*
 * Holds one page of items of type T together with the total page count.
 */
package com.elmevan.exsd.common.vo;

import java.io.Serializable;
import java.util.List;

/**
 * One page of a list and the number of pages.
 */
public class ListVo<T> implements Serializable {

    private List<T> list;
    private int totalPage;

    public List<T> getList() {
        return list;
    }

    public int getTotalPage() {
        return totalPage;
    }
}
