/*
 * Describes the latest release of the app: its version code and name, a remark, and the URL to
 * download it from.
 */
package com.elmevan.exsd.common.vo;

import java.io.Serializable;

/**
 * 最新版本信息
 */
public class VersionInfoVo implements Serializable {
	private int versionCode;
	private String versionName;
	private String remark;
	private String downloadUrl;

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getRemark() {
		return remark;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}
}
