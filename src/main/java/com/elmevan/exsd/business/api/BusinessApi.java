/*
 * Wraps the shop service's HTTP endpoints behind one shared object, with one request method per
 * endpoint URL. Each request method passes the caller's handler, parameters, message codes and
 * result type unchanged to the shared HttpRequester's postJsonTyped. None of them builds
 * parameters or reads the response. The outcome reaches the caller only as a message on the given
 * handler: successWhat carries the parsed object of the given type, and failWhat marks a failed
 * request. The constructor is private, so callers get the object through getInstance.
 */
package com.elmevan.exsd.business.api;

import com.elmevan.exsd.common.util.HttpRequester;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.WeakHandler;

import java.lang.reflect.Type;

public class BusinessApi {
	/**
	 * Created by the first getInstance call and reused by every later call.
	 */
	private static BusinessApi instance = null;

	/**
	 * Taken from HttpRequester.getInstance once, in the constructor, and used for every request
	 * this object sends.
	 */
	private HttpRequester client;

	private BusinessApi() {
		client = HttpRequester.getInstance();
	}

	public static BusinessApi getInstance() {
		// The constructor runs only while instance is still null, so later calls return the same
		// object and the same client.
		if (instance == null) {
			instance = new BusinessApi();
		}
		return instance;
	}

	/**
	 * successWhat and failWhat are the msg.what values the handler's switch routes on: successWhat
	 * for the parsed response and failWhat for a failed request. type must be the class the handler
	 * casts msg.obj to, as the fragments show.
	 */
	public void applyShop(WeakHandler handler, RequestParams params, int successWhat, int failWhat, Type type) {
		String url = "https://www.shop-portal.example/shop-web/shop/apply";
		client.postJsonTyped(url, handler, params, successWhat, failWhat, type);
	}

	public void examineShop(WeakHandler handler, RequestParams params, int successWhat, int failWhat, Type type) {
		String url = "https://www.shop-portal.example/shop-web/shop/examine";
		client.postJsonTyped(url, handler, params, successWhat, failWhat, type);
	}

	public void getShopDetail(WeakHandler handler, RequestParams params, int successWhat, int failWhat, Type type) {
		String url = "https://www.shop-portal.example/shop-web/shop/detail";
		client.postJsonTyped(url, handler, params, successWhat, failWhat, type);
	}
	
	public void queryNearShops(WeakHandler handler, RequestParams params, int successWhat, int failWhat, Type type) {
		String url = "https://www.shop-portal.example/shop-web/shop/queryNearShop";
		client.postJsonTyped(url, handler, params, successWhat, failWhat, type);
	}
	
	/**
	 * Posts to the same commodityInfo/list URL as listCommodityItems, so both send identical
	 * requests for the same arguments. The fragments narrow that list through the status and page
	 * parameters they pass.
	 */
	public void listCommodities(WeakHandler handler, RequestParams params, int successWhat, int failWhat, Type type) {
		String url = "https://www.shop-portal.example/shop-web/commodityInfo/list";
		client.postJsonTyped(url, handler, params, successWhat, failWhat, type);
	}

	public void queryShopsById(WeakHandler handler, RequestParams params, int successWhat, int failWhat, Type type) {
		String url = "https://www.shop-portal.example/shop-web/shopClassification/queryShopsById";
		client.postJsonTyped(url, handler, params, successWhat, failWhat, type);
	}

	public void examineShopUnion(WeakHandler handler, RequestParams params, int successWhat, int failWhat, Type type) {
		String url = "https://www.shop-portal.example/shop-web/shop/examineUnion";
		client.postJsonTyped(url, handler, params, successWhat, failWhat, type);
	}

	public void addCommodity(WeakHandler handler, RequestParams params, int successWhat, int failWhat, Type type) {
		String url = "https://www.shop-portal.example/shop-web/commodityInfo/add";
		client.postJsonTyped(url, handler, params, successWhat, failWhat, type);
	}

	public void updateCommodity(WeakHandler handler, RequestParams params, int successWhat, int failWhat, Type type) {
		String url = "https://www.shop-portal.example/shop-web/commodityInfo/update";
		client.postJsonTyped(url, handler, params, successWhat, failWhat, type);
	}

	public void getShopByUserId(WeakHandler handler, RequestParams params, int successWhat, int failWhat, Type type) {
		String url = "https://www.shop-portal.example/shop-web/shop/getShopByUserId";
		client.postJsonTyped(url, handler, params, successWhat, failWhat, type);
	}

	/**
	 * The product list fragments call this method with shopsId, status, page and pageSize, and
	 * expect a BaseListVo of BusinessProductVo under their success code.
	 */
	public void listCommodityItems(WeakHandler handler, RequestParams params, int successWhat, int failWhat, Type type) {
		String url = "https://www.shop-portal.example/shop-web/commodityInfo/list";
		client.postJsonTyped(url, handler, params, successWhat, failWhat, type);
	}

	public void listCommodityGroups(WeakHandler handler, RequestParams params, int successWhat, int failWhat, Type type) {
		String url = "https://www.shop-portal.example/shop-web/commodityGroup/list";
		client.postJsonTyped(url, handler, params, successWhat, failWhat, type);
	}

	public void addCommodityGroup(WeakHandler handler, RequestParams params, int successWhat, int failWhat, Type type) {
		String url = "https://www.shop-portal.example/shop-web/commodityGroup/add";
		client.postJsonTyped(url, handler, params, successWhat, failWhat, type);
	}

	public void listShopClassifications(WeakHandler handler, RequestParams params, int successWhat, int failWhat, Type type) {
		String url = "https://www.shop-portal.example/shop-web/shopClassification/list";
		client.postJsonTyped(url, handler, params, successWhat, failWhat, type);
	}

	public void listCommodityTypes(WeakHandler handler, RequestParams params, int successWhat, int failWhat, Type type) {
		String url = "https://www.shop-portal.example/shop-web/commodityType/list";
		client.postJsonTyped(url, handler, params, successWhat, failWhat, type);
	}

	public void deleteCommodityGroup(WeakHandler handler, RequestParams params, int successWhat, int failWhat, Type type) {
		String url = "https://www.shop-portal.example/shop-web/commodityGroup/delete";
		client.postJsonTyped(url, handler, params, successWhat, failWhat, type);
	}

	public void updateCommodityGroup(WeakHandler handler, RequestParams params, int successWhat, int failWhat, Type type) {
		String url = "https://www.shop-portal.example/shop-web/commodityGroup/update";
		client.postJsonTyped(url, handler, params, successWhat, failWhat, type);
	}

	/**
	 * Like the other batch methods, acts on whatever commodities the caller names in params.
	 */
	public void batchOfflineCommodities(WeakHandler handler, RequestParams params, int successWhat, int failWhat, Type type) {
		String url = "https://www.shop-portal.example/shop-web/commodityInfo/batchOffline";
		client.postJsonTyped(url, handler, params, successWhat, failWhat, type);

	}

	public void batchGroupCommodities(WeakHandler handler, RequestParams params, int successWhat, int failWhat, Type type) {
		String url = "https://www.shop-portal.example/shop-web/commodityInfo/batchGroup";
		client.postJsonTyped(url, handler, params, successWhat, failWhat, type);
	}

	/**
	 * ProductCheckFailFragment.requestDelete calls this with a single ids parameter, such as
	 * "12,15", and BaseVo as the result type. Its replies come back under codes 225365 and 225366.
	 */
	public void batchDeleteCommodities(WeakHandler handler, RequestParams params, int successWhat, int failWhat, Type type) {
		String url = "https://www.shop-portal.example/shop-web/commodityInfo/batchDelete";
		client.postJsonTyped(url, handler, params, successWhat, failWhat, type);
	}

	public void batchOnlineCommodities(WeakHandler handler, RequestParams params, int successWhat, int failWhat, Type type) {
		String url = "https://www.shop-portal.example/shop-web/commodityInfo/batchOnline";
		client.postJsonTyped(url, handler, params, successWhat, failWhat, type);
	}

	public void updateShopInfo(WeakHandler handler, RequestParams params, int successWhat, int failWhat, Type type) {
		String url = "https://www.shop-portal.example/shop-web/shop/updateShopInfo";
		client.postJsonTyped(url, handler, params, successWhat, failWhat, type);
	}

	/**
	 * Like every request method here, returns as soon as the request is handed to the client, and
	 * the result arrives later on the handler.
	 */
	public void checkShopStatus(WeakHandler handler, RequestParams params, int successWhat, int failWhat, Type type) {
		String url = "https://www.shop-portal.example/shop-web/shop/checkShopStatus";
		client.postJsonTyped(url, handler, params, successWhat, failWhat, type);
	}
}
