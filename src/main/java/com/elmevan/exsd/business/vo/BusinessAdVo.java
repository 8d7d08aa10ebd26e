/*
 * Carries one banner ad; BusinessAdBanner shows only its title.
 */
package com.elmevan.exsd.business.vo;

import java.io.Serializable;

/**
 * A banner item on the shop browsing screen.
 */
public class BusinessAdVo implements Serializable {

    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
