package com.elmevan.exsd.common.api;

/**
 * The same upload facade under the name some screens use.
 */
public class UploadApi extends FileUploader {
}
