/*
 * Wraps each server endpoint in one method that posts the given parameters as JSON through the
 * shared HttpRequester. Callers pass a WeakHandler and two message codes, which are handed on so
 * the reply can be routed back. MainActivity, for example, handles its success code as the version
 * reply. The typed methods also pass a reflection Type that describes the expected reply body.
 */
package com.elmevan.exsd.common.api;

import com.elmevan.exsd.common.util.HttpRequester;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.WeakHandler;

import java.lang.reflect.Type;

public class ApiService {

	/**
	 * Created on the first getInstance call and reused afterwards, so all calls share one
	 * HttpRequester.
	 */
	private static ApiService instance;
	private HttpRequester client = null;

	private ApiService() {
		client = HttpRequester.getInstance();
	}

	public static ApiService getInstance() {
		if (instance == null) {
			instance = new ApiService();
		}
		return instance;
	}

	/**
	 * 查询城市列表
	 */
	public void getCityList(WeakHandler handler, RequestParams params, int success, int failed) {
		// Unlike the other endpoints, this one takes no Type, so it uses postJson rather than
		// postJsonTyped.
		String url = "https://www.merchant-service.example/api-web/cityList";
		client.postJson(url, handler, params, success, failed);
	}

	/**
	 * 发送短信验证码
	 */
	public void sendPhoneCode(WeakHandler handler, RequestParams params, int success, int failed, Type type) {
		String url = "https://www.merchant-service.example/api-web/verify/sendPhoneCode";
		client.postJsonTyped(url, handler, params, success, failed, type);
	}

	/**
	 * 获取个人基本信息
	 */
	public void getPersonalBase(WeakHandler handler, RequestParams params, int success, int failed, Type type) {
		String url = "https://www.merchant-service.example/api-web/user/personalbase";
		client.postJsonTyped(url, handler, params, success, failed, type);
	}

	/**
	 * 验证短信验证码
	 */
	public void validatePhoneCode(WeakHandler handler, RequestParams params, int success, int failed, Type type) {
		String url = "https://www.merchant-service.example/api-web/verify/validatePhoneCode";
		client.postJsonTyped(url, handler, params, success, failed, type);
	}

	/**
	 * 实名认证
	 */
	public void verifyRealName(WeakHandler handler, RequestParams params, int success, int failed, Type type) {
		String url = "https://www.merchant-service.example/api-web/verify/realName";
		client.postJsonTyped(url, handler, params, success, failed, type);
	}

	/**
	 * 店铺实名认证
	 */
	public void shopRealName(WeakHandler handler, RequestParams params, int success, int failed, Type type) {
		String url = "https://www.merchant-service.example/api-web/shop/realName";
		client.postJsonTyped(url, handler, params, success, failed, type);
	}

	/**
	 * 实名认证检测
	 */
	public void checkRealName(WeakHandler handler, RequestParams params, int success, int failed, Type type) {
		String url = "https://www.merchant-service.example/api-web/verify/checkRealName";
		client.postJsonTyped(url, handler, params, success, failed, type);
	}

	/**
	 * 获取所有地区
	 */
	public void getBaseRegionAll(WeakHandler handler, RequestParams params, int success, int failed, Type type) {
		String url = "https://www.merchant-service.example/api-web/getBaseRegionAll";
		client.postJsonTyped(url, handler, params, success, failed, type);
	}

	/**
	 *  获取最新版本信息
	 */
	public void getLatestAppVersion(WeakHandler handler, RequestParams params, int success, int failed, Type type) {
		// Called by MainActivity.checkVersion with appType and status parameters, and the reply is
		// parsed into a version description.
		String url = "https://www.merchant-service.example/api-web/appversion/latestOne";
		client.postJsonTyped(url, handler, params, success, failed, type);
	}
}
