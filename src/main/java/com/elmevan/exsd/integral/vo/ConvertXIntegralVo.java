/*
 * A serializable holder for a single float converted amount, accessed through its getter and
 * setter.
 */
package com.elmevan.exsd.integral.vo;

import java.io.Serializable;

public class ConvertXIntegralVo implements Serializable {
    private float convertAmout;

    public float getConvertAmout() {
        return convertAmout;
    }

    public void setConvertAmout(float convertAmout) {
        this.convertAmout = convertAmout;
    }
}
