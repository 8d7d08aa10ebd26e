/*
 * A generic serializable reply envelope. It carries a code and message, a ListVo page of T, and
 * two float totals, integralA and integralB.
 */
package com.elmevan.exsd.integral.vo;

import com.elmevan.exsd.common.vo.ListVo;

import java.io.Serializable;

public class IntegralVo<T> implements Serializable {
    /**
     * Typed by T, so the element type has to be supplied when the JSON is parsed.
     */
    private ListVo<T> data;
    private String code;
    private String msg;
    /**
     * Floats default to 0 when never set.
     */
    private float integralA;
    private float integralB;

    public String getCode() {
        return code;
    }

    public ListVo<T> getData() {
        return data;
    }

    public float getIntegralA() {
        return integralA;
    }

    public float getIntegralB() {
        return integralB;
    }

    public String getMsg() {
        return msg;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setData(ListVo<T> data) {
        this.data = data;
    }

    public void setIntegralA(float integralA) {
        this.integralA = integralA;
    }

    public void setIntegralB(float integralB) {
        this.integralB = integralB;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
