/*
 * Carries a server answer's code and msg with a ListVo page as its data; it is the paged
 * counterpart of BaseVo.
 */
package com.elmevan.exsd.common.vo;

import java.io.Serializable;

/**
 * An answer envelope whose data is one page of a list.
 */
public class BaseListVo<T> implements Serializable {

    private String code;
    private String msg;
    private ListVo<T> data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public ListVo<T> getData() {
        return data;
    }
}
