/*
 * Sends message requests over HTTP through one shared instance. Each method pairs a fixed endpoint
 * path with HttpRequester.postJsonTyped. The caller's handler, its success and failure codes, and
 * a Gson type for parsing the reply are all passed along. Results reach callers as handler
 * messages carrying those codes. loadMessageList and loadMessageListPaged post to the same list
 * path with identical calls, and readMessage and markMessageRead do the same for the read path.
 */
package com.elmevan.exsd.message.api;

import com.elmevan.exsd.common.util.HttpRequester;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.WeakHandler;

import java.lang.reflect.Type;

public class MessageApi {
    private static MessageApi instance;

    private HttpRequester client;

    private MessageApi() {
        client = HttpRequester.getInstance();
    }

    /**
     * The first call creates the instance and its HttpRequester. Later calls return that same
     * object.
     */
    public static MessageApi getInstance() {
        if (instance == null) {
            instance = new MessageApi();
        }

        return instance;
    }

    /*获取消息列表*/
    public void loadMessageList(WeakHandler handler, RequestParams params, int successWhat, int failWhat, Type type) {
        String url = "https://www.courier.example/app-web/message/list";
        client.postJsonTyped(url, handler, params, successWhat, failWhat, type);
    }

    /*标记消息已读*/
    public void readMessage(WeakHandler handler, RequestParams params, int successWhat, int failWhat, Type type) {
        String url = "https://www.courier.example/app-web/message/read";
        client.postJsonTyped(url, handler, params, successWhat, failWhat, type);
    }

	/*获取消息列表*/
	public void loadMessageListPaged(WeakHandler handler, RequestParams params, int successWhat, int failWhat, Type type){
		String url = "https://www.courier.example/app-web/message/list";
		client.postJsonTyped(url, handler, params, successWhat, failWhat, type);
	}

    /*标记消息已读*/
    public void markMessageRead(WeakHandler handler, RequestParams params, int successWhat, int failWhat, Type type){
        String url = "https://www.courier.example/app-web/message/read";
        client.postJsonTyped(url, handler, params, successWhat, failWhat, type);
    }

    /*获取消息详情*/
    public void getMessage(WeakHandler handler, RequestParams params, int successWhat, int failWhat, Type type){
        String url = "https://www.courier.example/app-web/message/get";
        client.postJsonTyped(url, handler, params, successWhat, failWhat, type);
    }

}
