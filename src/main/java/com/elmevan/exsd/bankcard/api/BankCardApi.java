/*
 * Lazy singleton over the shared HttpRequester, used by the bank card screens and by the
 * integral-to-bank request. Every method does the same thing with a different endpoint. It posts
 * params as JSON through postJsonTyped, which reports back on the caller's WeakHandler with the
 * given success or failure what code and parses the body as typeOfT. Callers therefore choose both
 * the message codes and the response type, and must pass codes their handler switches on.
 */
package com.elmevan.exsd.bankcard.api;

import com.elmevan.exsd.common.util.HttpRequester;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.WeakHandler;

import java.lang.reflect.Type;

/**
 * API
 */
public class BankCardApi {
    /**
     * Created on the first getInstance call and then kept for the life of the process.
     */
    private static BankCardApi instance;
    /**
     * Every method sends through this one requester, taken when the singleton is built.
     */
    private final HttpRequester requestManager = HttpRequester.getInstance();

    private BankCardApi() {
    }

    /**
     * 单例模式
     */
    public static BankCardApi getInstance() {
        if (instance == null) {
            instance = new BankCardApi();
        }
        return instance;
    }

    /**
     * Same contract as the other methods, aimed at the card update endpoint.
     */
    public void updateCard(WeakHandler handler
            , RequestParams params
            , int successMsgWhat
            , int failureMsgWhat
            , Type typeOfT) {
        final String url = "https://www.server.example/app-web/bankard/update";
        requestManager.postJsonTyped(url, handler, params
                , successMsgWhat, failureMsgWhat, typeOfT);
    }

    /**
     * BankCardsActivity passes BaseVo<List<BankCardVo>> here so the list arrives typed.
     */
    public void listCards(WeakHandler handler
            , RequestParams params
            , int successMsgWhat
            , int failureMsgWhat
            , Type typeOfT) {
        final String url = "https://www.server.example/app-web/bankard/list";
        requestManager.postJsonTyped(url, handler, params
                , successMsgWhat, failureMsgWhat, typeOfT);
    }

    /**
     * The caller's params carry the card id; BankCardsActivity passes a plain BaseVo type.
     */
    public void deleteCard(WeakHandler handler
            , RequestParams params
            , int successMsgWhat
            , int failureMsgWhat
            , Type typeOfT) {
        final String url = "https://www.server.example/app-web/bankard/delete";
        requestManager.postJsonTyped(url, handler, params
                , successMsgWhat, failureMsgWhat, typeOfT);
    }

    public void checkDetail(WeakHandler handler
            , RequestParams params
            , int successMsgWhat
            , int failureMsgWhat
            , Type typeOfT) {
        final String url = "https://www.server.example/app-web/bankard/checkDetail";
        requestManager.postJsonTyped(url, handler, params
                , successMsgWhat, failureMsgWhat, typeOfT);
    }

    /**
     * BankAddActivity passes the card number, bank, branch, phone and account name here.
     */
    public void addCard(WeakHandler handler
            , RequestParams params
            , int successMsgWhat
            , int failureMsgWhat
            , Type typeOfT) {
        final String url = "https://www.server.example/app-web/bankard/add";
        requestManager.postJsonTyped(url, handler, params
                , successMsgWhat, failureMsgWhat, typeOfT);
    }

    /**
     * Uses the integral path rather than the bank card path, but has the same handler and type
     * contract.
     */
    public void integralToBank(WeakHandler handler
            , RequestParams params
            , int successMsgWhat
            , int failureMsgWhat
            , Type typeOfT) {
        final String url = "https://www.server.example/app-web/integral/toBank";
        requestManager.postJsonTyped(url, handler, params
                , successMsgWhat, failureMsgWhat, typeOfT);
    }

}
