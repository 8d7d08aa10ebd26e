/*
 * Carries one server answer: its code, its message and a payload whose type the caller picks
 * through T.
 */
package com.elmevan.exsd.common.vo;

import java.io.Serializable;

/**
 * The server's answer envelope: code ("10000" on success), msg and data.
 */
public class BaseVo<T> implements Serializable {

    private String code;
    private String msg;
    private T data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
