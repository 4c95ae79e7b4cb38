/*
 * Confirms a finished store purchase with the SDK server and keeps a per-platform fix cache of
 * orders whose confirmation should be retried. orderConfirm picks the server command and the cache
 * by pay type, builds a JSON developer payload, and sends the purchase data and signature through
 * HttpHelper. On success the SDK order is deleted from the cache; on error it is either stored for
 * retry or deleted, depending on whether the error code is in the retry list. The optional
 * ResultCallback gets true or false only after the cache has been updated.
 */
package com.q1.sdk.abroad.pay.common;

import android.text.TextUtils;

import bolts.CancellationTokenSource;

import com.q1.sdk.abroad.callback.RequestCallback;
import com.q1.sdk.abroad.callback.ResultCallback;
import com.q1.sdk.abroad.entity.BaseRespEntity;
import com.q1.sdk.abroad.http.HttpHelper;
import com.q1.sdk.abroad.http.Router;
import com.q1.sdk.abroad.pay.common.interf.IPayFixCache;
import com.q1.sdk.abroad.pay.google.GooglePayFixCache;
import com.q1.sdk.abroad.pay.huawei.HuaweiPayFixCache;
import com.q1.sdk.abroad.util.GsonUtils;
import com.q1.sdk.abroad.util.LogUtils;
import com.q1.sdk.abroad.util.SpUtils;

import java.util.Arrays;
import java.util.List;

/**
 * 订单确认上报
 */
public class PayCheck {

    /**
     * Filled once on first use and then kept, so later changes to the "retryCode" preference are
     * not seen until the process restarts.
     */
    private static List<String> retryCodeList;

    /**
     * Codes are kept as strings split on ',' with no trimming, so a stored value like "-1, -8"
     * yields " -8", which never matches an error code.
     */
    private static List<String> getRetryCodes() {
        if (retryCodeList == null) {
            String retryCodes = SpUtils.getString("retryCode", "");
            if (TextUtils.isEmpty(retryCodes)) {
                retryCodes = "-1,-8,-105,-110,-111,-112";
            }
            retryCodeList = Arrays.asList(retryCodes.split(","));
        }
        return retryCodeList;
    }

    /**
     * Used when the caller does not need to know the outcome.
     */
    public static void orderConfirm(PaymentInfo paymentInfo) {
        orderConfirm(paymentInfo, null);
    }

    public static void orderConfirm(final PaymentInfo paymentInfo, final ResultCallback<Boolean> resultCallback) {
        final IPayFixCache payFixCache = getPayFixCache(paymentInfo.getPayType());
        LogUtils.d("支付流程", "开始确认SDK平台订单, 订单号 = " + paymentInfo.getSdkOrderID() + "," + paymentInfo.getPlatform() + " 订单号 = " + paymentInfo.getPlatformOrderId());
        // Built before the pay-type check, so for pay type 4 this JSON is discarded and the
        // literal "huawei" is sent instead.
        String developerPayload = GsonUtils.toJson(PaymentUtils.wrapperDeveloperPayloadToMap(paymentInfo));
        // Reported before the request is sent, so a payCheck event exists even if no response
        // arrives.
        PayReport.track(paymentInfo, "payCheck");
        if (paymentInfo.getPayType() == 4) {
            developerPayload = "huawei";
        }
        HttpHelper.orderConfirm(getCmdForPayType(paymentInfo.getPayType()),
                paymentInfo.getPlatformPurchaseData(),
                paymentInfo.getPlatformDataSignature(),
                developerPayload, new RequestCallback<BaseRespEntity>() {

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(BaseRespEntity baseRespEntity) {
                        LogUtils.d("支付流程", "SDK订单确认成功, 订单号 = " + paymentInfo.getSdkOrderID() + "," + paymentInfo.getPlatform() + " 订单号 = " + paymentInfo.getPlatformOrderId());
                        PayReport.track(paymentInfo, "payCheckOk");

                        //点击支付，产生sdk订单，sdk订单确认成功后删除
                        String sdkOrderId = paymentInfo.getSdkOrderID();
                        if (!TextUtils.isEmpty(sdkOrderId)) {
                            // Once the server accepts the order it no longer needs a retry, so it
                            // is removed from the fix cache.
                            payFixCache.delete(sdkOrderId);
                        }

                        if (resultCallback != null) {
                            resultCallback.onResult(true);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        // The state is set before the object is handed to the cache, so a cached
                        // order is marked as failing confirmation.
                        paymentInfo.setState(PaymentInfo.State.PURCHASED_CHECK_FAIL);
                        //点击支付，产生sdk订单
                        //首先，如果是由于 网络或者服务器原因 确认不成功，则仅存入数据库
                        //其次，如果是 数据违规 确认不成功，则从数据库中删除，不需要进行补发操作
                        String sdkOrderId = paymentInfo.getSdkOrderID();
                        if (!TextUtils.isEmpty(sdkOrderId)) {
                            // The int code is turned into a string to match the list; for example
                            // -105 becomes "-105", which is in the default list, so the order is
                            // kept for a later retry.
                            if (getRetryCodes().contains(errorCode + "")) {
                                payFixCache.insert(sdkOrderId, paymentInfo);
                            } else {
                                // Codes not in the list are treated as final, so the order is
                                // dropped and will not be retried.
                                payFixCache.delete(sdkOrderId);
                            }
                        }
                        LogUtils.d("支付流程", "SDK订单确认失败, 订单号 = " + paymentInfo.getSdkOrderID() + "," + paymentInfo.getPlatform() + " 订单号 = " + paymentInfo.getPlatformOrderId());
                        PayReport.track(paymentInfo, "payCheckError", errorCode, message);
                        if (resultCallback != null) {
                            resultCallback.onResult(false);
                        }
                    }

                    @Override
                    public void onFinish() {
                        PayReport.track(paymentInfo, "payCheckFinish");
                    }
                }, new CancellationTokenSource());
    }

    /**
     * Pay types not listed here, such as 3, fall back to the Google confirm command.
     */
    private static Router.Cmd getCmdForPayType(int payType) {
        Router.Cmd cmd = Router.Cmd.GoogleOrderConfirm;
        switch (payType) {
            case 6:
                cmd = Router.Cmd.SubOrderConfirm;
                break;
            case 1:
                cmd = Router.Cmd.GoogleOrderConfirm;
                break;
            case 5:
                cmd = Router.Cmd.AmazonOrderConfirm;
                break;
            case 2:
                cmd = Router.Cmd.OneStoreOrderConfirm;
                break;
            case 4:
                cmd = Router.Cmd.HuaWeiOrderConfirm;
                break;

        }
        return cmd;
    }

    /**
     * Only pay type 4 uses the Huawei cache; every other type, including 2 and 5, shares the
     * Google cache.
     */
    private static IPayFixCache getPayFixCache(int payType) {
        IPayFixCache payFixCache = null;
        switch (payType) {
            case 6:
            case 1:
                payFixCache = GooglePayFixCache.getInstance();
                break;
            case 4:
                payFixCache = HuaweiPayFixCache.getInstance();
                break;
            default:
                payFixCache = GooglePayFixCache.getInstance();
                break;
        }

        return payFixCache;
    }

}
