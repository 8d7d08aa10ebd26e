package com.elmevan.exsd.upgradevip.request;

import com.elmevan.exsd.common.util.HttpRequester;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.WeakHandler;

import java.lang.reflect.Type;

/**
 * @Description: 升级会员请求
 */
public class UpgradeVipApi {

    /**
     * Created on the first getInstance call. The null check takes no lock, so there is a single
     * instance only while getInstance is called from one thread.
     */
    private static UpgradeVipApi instance;

    /** 请求客户端 */
    private HttpRequester requestClient;

    /**
     * 私有构造方法
     */
    private UpgradeVipApi() {
        requestClient = HttpRequester.getInstance();
    }

    /**
     * 获取实例
     *
     * @return 实例
     */
    public static UpgradeVipApi getInstance() {
        if (null == instance) {
            instance = new UpgradeVipApi();
        }
        return instance;
    }

    /**
     * 升级会员请求
     *
     * @param handler   异步消息Handler
     * @param params    参数封装
     * @param successId 成功请求ID
     * @param failId    失败请求ID
     * @param type      请求数据类型
     */
    public void requestVip(final WeakHandler handler, final RequestParams params, final int successId, final int failId, final Type type) {

        // Both requests POST JSON to a fixed URL. The parsed reply reaches handler with successId
        // or failId as Message.what, and UpGradeVipBankPayActivity depends on this.
        final String url = "https://www.server.example/app-web/user/vip";
        requestClient.postJsonTyped(url, handler, params, successId, failId, type);
    }

    /**
     * 升级会员审核请求
     *
     * @param handler   异步消息Handler
     * @param params    参数封装
     * @param successId 成功请求ID
     * @param failId    失败请求ID
     * @param type      请求数据类型
     */
    public void requestExamine(final WeakHandler handler, final RequestParams params, final int successId, final int failId, final Type type) {
        // This shares its base path with requestVip, so a server change has to be made in both
        // places.
        final String url = "https://www.server.example/app-web/user/examine";
        requestClient.postJsonTyped(url, handler, params, successId, failId, type);
    }

}
