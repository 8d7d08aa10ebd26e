/*
 * Carries an upload answer: the result code and message, plus the URLs of the stored files as a
 * list.
 */
package com.elmevan.exsd.common.vo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The upload answer: the stored files' URLs, in the order the files were sent.
 */
public class UploadVo implements Serializable {

    private String code;
    private String msg;
    private ArrayList<String> urls;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public ArrayList<String> getUrls() {
        return urls;
    }
}
