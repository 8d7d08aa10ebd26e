/*
 * Sends requests to the declaration endpoints. Each method posts the given params as JSON to one
 * fixed server path through the shared HttpRequester, passing along the handler, the caller's
 * success and error message codes, and the Gson type used to parse the reply. Nothing is returned
 * directly; results arrive later as messages on the handler.
 */
package com.elmevan.exsd.consume.api;

import com.elmevan.exsd.common.util.HttpRequester;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.WeakHandler;

import java.lang.reflect.Type;

public class DeclarationApi {
	private HttpRequester requester;
	private static DeclarationApi instance;
	
	private DeclarationApi() {
		requester = HttpRequester.getInstance();
	}
	
	/**
	 * Created on first call and reused afterwards, so every caller goes through the same
	 * HttpRequester reference.
	 */
	public static DeclarationApi getInstance() {
		if (instance == null) {
			instance = new DeclarationApi();
		}
		return instance;
	}
	
	public void requestList(WeakHandler handler, RequestParams params, int successCode, int errorCode, Type type) {
		requester.postJsonTyped("https://www.server.example/app-web/declaration/list", handler, params, successCode, errorCode, type);
	}
	
	public void requestDetail(WeakHandler handler, RequestParams params, int successCode, int errorCode, Type type) {
		requester.postJsonTyped("https://www.server.example/app-web/declaration/get", handler, params, successCode, errorCode, type);
	}
	
	public void requestUserList(WeakHandler handler, RequestParams params, int successCode, int errorCode, Type type) {
		requester.postJsonTyped("https://www.server.example/app-web/declaration/ulist", handler, params, successCode, errorCode, type);
	}
	
	/**
	 * ConsumeCheckinActivity calls this with codes 458755 and 458756 and a BaseVo<ConsumeVo> type,
	 * and reads the new record's id from the reply data.
	 */
	public void requestInsert(WeakHandler handler, RequestParams params, int successCode, int errorCode, Type type) {
		requester.postJsonTyped("https://www.server.example/app-web/declaration/insert", handler, params, successCode, errorCode, type);
	}
	
	public void requestSupplement(WeakHandler handler, RequestParams params, int successCode, int errorCode, Type type) {
		requester.postJsonTyped("https://www.server.example/app-web/declaration/supplement", handler, params, successCode, errorCode, type);
	}
	
	public void requestUpdate(WeakHandler handler, RequestParams params, int successCode, int errorCode, Type type) {
		requester.postJsonTyped("https://www.server.example/app-web/declaration/update", handler, params, successCode, errorCode, type);
	}
	
	public void requestRevoke(WeakHandler handler, RequestParams params, int successCode, int errorCode, Type type) {
		requester.postJsonTyped("https://www.server.example/app-web/declaration/revoke", handler, params, successCode, errorCode, type);
	}
}
