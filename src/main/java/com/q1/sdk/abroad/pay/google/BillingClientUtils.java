/*
 * Handles the Google Play side of a purchase after the store reports it. refreshPurchasesAsync
 * asks the billing client for owned purchases, processPurchaseList pairs each one with the
 * PaymentInfo held by GooglePayFixCache, and processPurchase routes it by purchase state.
 * Purchased items go to consumePurchase (one-time or unknown type) or to subsPurchase
 * (subscriptions). Both async listeners finish in purchaseResponse, which fills the PaymentInfo
 * with store data and reports the outcome. Pending purchases are stored back in GooglePayFixCache
 * for a later pass. dispatchPurchaseState is a separate entry point that maps a billing response
 * code to a retry, a failure or a cancel via BillingClientRetry and PayCallback.
 */
package com.q1.sdk.abroad.pay.google;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.q1.sdk.abroad.callback.ResultCallback;
import com.q1.sdk.abroad.entity.MultiLanguage;
import com.q1.sdk.abroad.helper.ReportHelper;
import com.q1.sdk.abroad.pay.common.PayCallback;
import com.q1.sdk.abroad.pay.common.PayCheck;
import com.q1.sdk.abroad.pay.common.PaymentInfo;
import com.q1.sdk.abroad.pay.common.PaymentUtils;
import com.q1.sdk.abroad.util.LogUtils;
import com.q1.sdk.abroad.util.TextManager;

import java.util.HashMap;
import java.util.List;

/**
 * @packageName com.q1.sdk.abroad.pay.google
 * @description Google支付工具类
 */
public class BillingClientUtils {

    /**
     * 校验是否存在Google已购买的推送工单
     * @param billingClient
     */
    public static void processPurchaseList(BillingClient billingClient, List<Purchase> purchases, String productType) {
        // Same as the four-argument form with no result callback, so outcomes are reported only
        // through PayCallback and tracking.
        processPurchaseList(billingClient, purchases, productType, null);
    }

    /**
     * 校验是否存在Google已购买的推送工单
     * @param billingClient
     */
    public static void processPurchaseList(BillingClient billingClient, List<Purchase> purchases, String productType, ResultCallback<Boolean> resultCallback) {
        LogUtils.d("支付流程", "开始检查 Google 是否存在已购买商品");
        // A null or empty list only logs, and the result callback is not called in that case.
        if (purchases != null && purchases.size() > 0) {
            LogUtils.d("支付流程", "查询到已购买的商品，purchase 数量 = " + purchases.size());
            for (Purchase purchase : purchases) {
                PaymentInfo paymentInfo = GooglePayFixCache.getInstance().queryHistory(purchase);
                // The cached record's product type wins, and the queried type only fills it in
                // when it is blank. For example, a blank cached type with productType "subs" sends
                // the purchase through acknowledgement instead of consumption.
                if (TextUtils.isEmpty(paymentInfo.getProductType()) && !TextUtils.isEmpty(productType)) {
                    paymentInfo.setProductType(productType);
                }
                // Each purchase gets its own processPurchase call with the same callback, so a
                // list of several purchases calls the callback several times.
                processPurchase(billingClient, purchase, paymentInfo, resultCallback);
            }
        } else {
            LogUtils.d("支付开发者提示", "查询到已购买的商品，purchase 数量 <=0");
        }
    }

    /**
     * 校验Google推送订单是否成功
     * @param billingClient
     * @param purchase
     */
    public static void processPurchase(BillingClient billingClient, Purchase purchase, PaymentInfo paymentInfo, ResultCallback<Boolean> resultCallback) {
        LogUtils.i("支付流程", "Google开始处理购买订单 , 订单状态 = " + purchase.getPurchaseState());

        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.PURCHASED:
                // An acknowledged subscription needs no further work, so this returns without any
                // PayCallback or result callback call.
                if (TextUtils.equals(paymentInfo.getProductType(), BillingClient.ProductType.SUBS) && purchase.isAcknowledged()) {
                    LogUtils.d("BillingClientUtils:processPurchase, 已消耗该订阅型商品："+purchase.getOriginalJson());
                    return;
                }

                // A blank product type is treated like a one-time product and consumed; any other
                // non-empty value besides INAPP goes the acknowledge route.
                if (TextUtils.isEmpty(paymentInfo.getProductType()) || paymentInfo.getProductType().equals(BillingClient.ProductType.INAPP)) {
                    consumePurchase(billingClient, paymentInfo, purchase, resultCallback);
                } else {
                    subsPurchase(billingClient, paymentInfo, purchase, resultCallback);
                }
                // end() fires right after the consume or acknowledge request is sent and before
                // its listener has run, so it does not reflect whether that step succeeded.
                PayCallback.with(paymentInfo.getPayType()).params(paymentInfo).end();
                break;
            case Purchase.PurchaseState.PENDING:
                paymentInfo.setState(PaymentInfo.State.PENDING);
                PayCallback.with(paymentInfo.getPayType()).params(paymentInfo).pending();
                // The pending purchase is kept keyed by SDK order ID, so a later query of owned
                // purchases can find its PaymentInfo again.
                GooglePayFixCache.getInstance().insert(paymentInfo.getSdkOrderID(), paymentInfo);
                break;
            default:
                PayCallback.with(paymentInfo.getPayType()).params(paymentInfo).unspecified();
                break;
        }

        // Reached for purchased, pending and other states alike, so the callback hears false
        // synchronously. For purchased items, the consume or acknowledge listener later reports
        // again with the real outcome.
        if (resultCallback != null) {
            resultCallback.onResult(false);
        }
    }

    /**
     * 请求Google是否存在已购买的商品
     */
    public static void refreshPurchasesAsync(BillingClient billingClient, @BillingClient.ProductType String productType) {
        refreshPurchasesAsync(billingClient, productType, null);
    }

    /**
     * 请求Google是否存在已购买的商品
     */
    public static void refreshPurchasesAsync(BillingClient billingClient, @BillingClient.ProductType String productType, ResultCallback<Boolean> resultCallback) {
        LogUtils.d("支付开发者提示", "用户屏幕焦点发生变化时, 请求查询是否存在已购买商品, 查询类型 = " + productType);
        ReportHelper.track("queryPurchase");
        // The response arrives asynchronously. Only an OK code leads into processPurchaseList; any
        // other code reports false once.
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                        final int responseCode = billingResult.getResponseCode();
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            LogUtils.d("支付开发者提示", "请求查询已购买商品结果成功");
                            ReportHelper.track("queryPurchaseSuc");
                            processPurchaseList(billingClient, purchases, productType, resultCallback);
                        } else {
                            LogUtils.d("支付开发者提示", "请求查询已购买商品结果失败" );
                            ReportHelper.track("queryPurchaseFail");
                            if (resultCallback != null) {
                                resultCallback.onResult(false);
                            }
                        }
                    }
                });
    }

    /**
     * 消耗购买的商品
     */
    public static void consumePurchase(
            @NonNull BillingClient billingClient,
            @NonNull PaymentInfo paymentInfo,
            @NonNull Purchase purchase,
            @Nullable ResultCallback<Boolean> resultCallback) {
        LogUtils.d("支付流程", "开始消费 Google 购买的消耗型商品");
        ReportHelper.track("purchaseConsume", PaymentUtils.wrapperPayExtraToMap(paymentInfo));
        // Consuming frees a one-time product so it can be bought again; success or failure is
        // decided in purchaseResponse.
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String purchaseToken) {
                final boolean isSuccess = purchaseResponse(paymentInfo, purchase, result);
                if (resultCallback != null) {
                    resultCallback.onResult(isSuccess);
                }
            }
        };
        billingClient.consumeAsync(ConsumeParams
                        .newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build(),
                listener);
    }

    /**
     * 订阅购买的商品
     */
    public static void subsPurchase(
            @NonNull BillingClient billingClient,
            @NonNull PaymentInfo paymentInfo,
            @NonNull Purchase purchase,
            @Nullable ResultCallback<Boolean> resultCallback) {
        LogUtils.d("支付流程", "开始消费 Google 购买的订阅型商品");
        ReportHelper.track("purchaseConsume", PaymentUtils.wrapperPayExtraToMap(paymentInfo));
        // Subscriptions are acknowledged rather than consumed, so they stay owned; tracking reuses
        // the purchaseConsume event name.
        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult result) {
                final boolean isSuccess = purchaseResponse(paymentInfo, purchase, result);
                if (resultCallback != null) {
                    resultCallback.onResult(isSuccess);
                }
            }
        };
        billingClient.acknowledgePurchase(AcknowledgePurchaseParams
                        .newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build(),
                listener);
    }

    /**
     * Returns true for any OK code, even when none of the purchase's product IDs equals
     * paymentInfo's product ID. The PaymentInfo is updated only for a matching ID.
     */
    private static boolean purchaseResponse(PaymentInfo paymentInfo, Purchase purchase, BillingResult result) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (String productId : purchase.getProducts()) {
                LogUtils.i("支付流程", "在 Google 购买的商品消费成功" + ", 商品ID = " + productId + "商品类型 = " + paymentInfo.getPayType());
                if (productId.equals(paymentInfo.getProductId())) {
                    paymentInfo.setState(PaymentInfo.State.PURCHASED_AND_ACKNOWLEDGED);
                    paymentInfo.setPlatformDataSignature(purchase.getSignature());
                    paymentInfo.setPlatformPurchaseData(purchase.getOriginalJson());
                    paymentInfo.setPlatformOrderId(purchase.getOrderId());
                    if (TextUtils.isEmpty(paymentInfo.getSdkOrderID())) {
                        paymentInfo.setSdkOrderID(PaymentUtils.parseSdkOrderId(purchase.getAccountIdentifiers().getObfuscatedAccountId()));
                        LogUtils.i("支付流程", "paymentInfo sdkOrderId 为空, 解析透传订单号" + PaymentUtils.parseSdkOrderId(purchase.getAccountIdentifiers().getObfuscatedAccountId()));
                    }
                    ReportHelper.track("purchaseConsumeSuc", PaymentUtils.wrapperPayExtraToMap(paymentInfo));
                    // Only non-subscription purchases, including those with a blank type, are
                    // confirmed through PayCheck.orderConfirm.
                    if (!TextUtils.equals(paymentInfo.getProductType(), BillingClient.ProductType.SUBS)) {
                        PayCheck.orderConfirm(paymentInfo);
                    }
                }
            }
            return true;
        } else {
            LogUtils.i("支付流程", "在 Google 购买的商品消费失败" + ", 商品ID = " + paymentInfo.getProductId());
            // The failure event carries the store's response code and debug message on top of the
            // usual payment extras.
            final HashMap<String, Object> map = PaymentUtils.wrapperPayExtraToMap(paymentInfo);
            map.put("responseCode", result.getResponseCode());
            map.put("msg", result.getDebugMessage());
            ReportHelper.track("purchaseConsumeFail", map);
        }
        return false;
    }


    /**
     * 根据购买状态执行对应逻辑
     * @param resultCode
     */
    public static void dispatchPurchaseState(PaymentInfo payInfo, int resultCode) {
        boolean isRePay = false;
        MultiLanguage languageType;
        // The message is chosen from the response code up front. The default branch replaces it
        // with fixed text, and the BILLING_UNAVAILABLE retry uses fixed text of its own.
        languageType = TextManager.getTextToMultiLanguage(TextManager.googleCodeToFormatCode(resultCode));

        switch (resultCode) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
            case BillingClient.BillingResponseCode.ERROR:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                // Each BillingClientRetry helper returns whether a retry took over. When it
                // returns false, control drops through to the fail or cancel report below.
                isRePay = BillingClientRetry.userRetry2Pay(payInfo, resultCode, languageType);
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                isRePay = BillingClientRetry.connectService2Pay(payInfo, resultCode, languageType);
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                // The retry prompt uses its own fixed text, while the log and any payRetry report
                // still use the text mapped from the code.
                isRePay = BillingClientRetry.userRetry2Pay(payInfo, resultCode, TextManager.getTextToMultiLanguage(31025));
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                isRePay = BillingClientRetry.webPage(payInfo, resultCode);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                isRePay = BillingClientRetry.purchaseConsume2Pay(payInfo, resultCode, languageType);
                break;
            case BillingClient.BillingResponseCode.OK:
                //交给Google推送结果处理
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.USER_CANCELED:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                //不需要处理
                break;
            default:
                languageType = TextManager.getTextToMultiLanguage(31013);
                break;
        }

        LogUtils.i("支付流程", "收到 Google 支付结果回调, responseCode = " + resultCode + ", msg = " + languageType.getLanguageToZN());
        // While a retry is under way no final result is reported, so the payment stays open for
        // the retry's outcome.
        if (isRePay) {
            final HashMap<String, Object> map = PaymentUtils.wrapperPayExtraToMap(payInfo);
            map.put("code", resultCode);
            map.put("message", languageType.getLanguageToZN());
            ReportHelper.track("payRetry", map);
            LogUtils.d("支付开发者提示", "进入重试支付流程，支付流程还在继续。");
        } else {
            // USER_CANCELED is reported as a cancel; every other code that was not retried goes
            // out as a failure with the chosen message.
            if (resultCode != BillingClient.BillingResponseCode.USER_CANCELED) {
                //判断当前为支付端问题，就抛出错误。例如服务器繁忙等
                PayCallback.with(payInfo.getPayType()).params(payInfo).fail(resultCode, languageType);
            } else {
                PayCallback.with(payInfo.getPayType()).params(payInfo).cancel();
            }
        }
    }

}
