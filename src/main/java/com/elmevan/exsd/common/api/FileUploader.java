/*
 * Hands a multipart upload to HttpRequester through one lazily created instance. upload passes the
 * handler, both message codes and the result type on unchanged.
 */
package com.elmevan.exsd.common.api;

import com.elmevan.exsd.common.util.HttpRequester;
import com.elmevan.exsd.common.util.WeakHandler;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Uploads picked pictures (a map of local path to java.io.File) as multipart parts named paramKey.
 * The answer is an UploadVo.
 */
public class FileUploader {

    private static final String UPLOAD_URL = "https://www.server.example/app-web/file/upload";

    private static FileUploader instance;

    protected FileUploader() {
    }

    public static FileUploader getInstance() {
        // Created on the first call and reused afterwards.
        if (instance == null) {
            instance = new FileUploader();
        }
        return instance;
    }

    public void upload(WeakHandler handler, String paramKey, HashMap<String, Object> files, int successWhat,
                       int failWhat, Type type) {
        HttpRequester.getInstance().uploadFiles(UPLOAD_URL, paramKey, handler, files, successWhat, failWhat, type);
    }
}
