/*
 * Implements the billing strategy on the SkuDetails form of the Google Play Billing API, both for
 * buying a product and for listing product details. buy looks up the product's SkuDetails in an
 * in-memory map; on a miss it queries Google and caches the match. It then launches the purchase
 * screen and posts whether it opened to the supplied LiveData. queryProductsAsync fills the same
 * map, and both queryCachedProducts overloads only read it, so they return nothing for products
 * never fetched. The purchase result itself comes back through the billing client's purchase
 * handling in BillingClientUtils.
 */
package com.q1.sdk.abroad.pay.google;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.q1.sdk.abroad.callback.ResultCallback;
import com.q1.sdk.abroad.core.Q1Sdk;
import com.q1.sdk.abroad.helper.ReportHelper;
import com.q1.sdk.abroad.pay.common.PayCallback;
import com.q1.sdk.abroad.pay.common.PaymentInfo;
import com.q1.sdk.abroad.pay.common.PaymentUtils;
import com.q1.sdk.abroad.pay.common.product.ProductDetail;
import com.q1.sdk.abroad.util.Base64Utils;
import com.q1.sdk.abroad.util.GsonUtils;
import com.q1.sdk.abroad.util.LogUtils;
import com.q1.sdk.abroad.util.TextManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BillingClientV4 implements BillingClientStrategy {

    /**
     * 缓存已查询的商品详情
     */
    private final Map<String, SkuDetails> cacheSkuDetails = new HashMap<>();

    @Override
    public void buy(
            @NonNull BillingClient billingClient,
            @NonNull PaymentInfo paymentInfo,
            @NonNull MutableLiveData<Boolean> billingFlowInProcess) {
        ReportHelper.track("queryProducts", PaymentUtils.wrapperPayExtraToMap(paymentInfo));

        // A cache hit skips the network query and launches at once.
        SkuDetails skuDetails = cacheSkuDetails.get(paymentInfo.getProductId());
        if (skuDetails != null) {
            LogUtils.d("支付流程", "读取 Google 缓存商品详情成功, 商品ID = " + paymentInfo.getProductId());
            final boolean result = launchBillingFlow(billingClient, paymentInfo, skuDetails);
            // postValue allows the flag to be set from the billing callback thread as well as from
            // the caller's thread.
            billingFlowInProcess.postValue(result);
            return;
        }

        LogUtils.d("支付流程", "实时查询 Google 详情, 商品ID = " + paymentInfo.getProductId());
        final ArrayList<String> list = new ArrayList<>();
        list.add(paymentInfo.getProductId());
        // Asks for only this one product, using the payment's product type as the SKU type.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(paymentInfo.getProductType()).setSkusList(list).build();
        SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                final int responseCode = billingResult.getResponseCode();
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    LogUtils.w("支付流程", "查询 Google 商品详情失败, responseCode = " + responseCode + ", debugMessage = " + billingResult.getDebugMessage());
                    ReportHelper.track("queryProductsFail", PaymentUtils.wrapperPayExtraToMap(paymentInfo));
                    // A failed query goes through the shared response-code dispatch, which can
                    // start a retry or report a failure or cancel.
                    BillingClientUtils.dispatchPurchaseState(paymentInfo, responseCode);
                } else {
                    for (SkuDetails skuDetail : skuDetailsList) {
                        LogUtils.i("支付流程", "查询 Google 商品详情成功 skuDetails = " + GsonUtils.toJson(skuDetail));
                        ReportHelper.track("queryProductsSuc", PaymentUtils.wrapperPayExtraToMap(paymentInfo));
                        final String productId = skuDetail.getSku();
                        // Only an exact ID match is cached and launched, and returning here stops
                        // the loop after the first match.
                        if (productId.equals(paymentInfo.getProductId())) {
                            cacheSkuDetails.put(productId, skuDetail);
                            final boolean result = launchBillingFlow(billingClient, paymentInfo, skuDetail);
                            billingFlowInProcess.postValue(result);
                            return;
                        }
                    }
                    LogUtils.w("支付流程", "当前商品未查询到 Google 商品详情");
                    ReportHelper.track("queryProductsFail", PaymentUtils.wrapperPayExtraToMap(paymentInfo));
                    // Reached when the query succeeded but no returned detail matched, for example
                    // when the list is empty.
                    PayCallback.with(paymentInfo.getPayType()).params(paymentInfo).fail(2005, TextManager.getTextToMultiLanguage(31033));
                }
            }
        };

        billingClient.querySkuDetailsAsync(params, listener);
    }

    /**
     * Returns true only when the client is ready and the launch returns OK. Every other outcome
     * reports failure 2005 through PayCallback before returning false.
     */
    private boolean launchBillingFlow(@NonNull BillingClient billingClient, @NonNull PaymentInfo paymentInfo, @NonNull SkuDetails skuDetails) {
        // The account ID carries the payment's extra data, Base64-encoded, and BillingClientUtils
        // parses the SDK order ID back out of it. The profile ID joins order number and product
        // type with "*"; for example, order "A1" and type "inapp" encode "A1*inapp".
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setObfuscatedAccountId(Base64Utils.encodeToString(paymentInfo.getExtra()))
                .setObfuscatedProfileId(Base64Utils.encodeToString(paymentInfo.getOrderNo()+"*"+paymentInfo.getProductType()))
                .build();
        final BillingResult billingResult;
        if (billingClient.isReady()) {
            // The purchase screen is shown on whatever activity the SDK currently holds.
            Activity activity = Q1Sdk.sharedInstance().getActivity();
            billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                LogUtils.i("支付流程", "拉起 Google 支付窗口成功");
                return true;
            }
        }
        PayCallback.with(paymentInfo.getPayType()).params(paymentInfo).fail(2005, TextManager.getTextToMultiLanguage(31034));
        LogUtils.i("支付流程", "拉起 Google 支付窗口失败");
        return false;
    }

    @Override
    public List<ProductDetail> queryCachedProducts() {
        // HashMap iteration order is unspecified, so the list order need not match the order
        // products were queried.
        Iterator<Map.Entry<String, SkuDetails>> cachedSkuDetailsIterator = cacheSkuDetails.entrySet().iterator();
        List<ProductDetail> productDetailList = new ArrayList<>();
        while (cachedSkuDetailsIterator.hasNext()) {
            SkuDetails value = cachedSkuDetailsIterator.next().getValue();
            productDetailList.add(buildProductDetail(value));
        }
        return productDetailList;
    }

    @Override
    public List<ProductDetail> queryCachedProducts(String[] productIds) {
        // A null ID array becomes an empty list, so nothing matches and an empty result is
        // returned.
        List<String> productIdList = productIds == null ? new ArrayList<>() : Arrays.asList(productIds);
        Iterator<Map.Entry<String, SkuDetails>> cachedSkuDetailsIterator = cacheSkuDetails.entrySet().iterator();
        List<ProductDetail> productDetailList = new ArrayList<>();
        while (cachedSkuDetailsIterator.hasNext()) {
            SkuDetails value = cachedSkuDetailsIterator.next().getValue();
            if (productIdList.contains(value.getSku()))
                productDetailList.add(buildProductDetail(value));
        }
        return productDetailList;
    }

    @Override
    public void queryProductsAsync(@NonNull BillingClient billingClient, String[] productIds, @BillingClient.ProductType String productsType, ResultCallback<List<ProductDetail>> callback) {
        // A null array sends an empty SKU list to the query.
        List<String> productIdList = productIds == null ? new ArrayList<>() : Arrays.asList(productIds);
        final List<ProductDetail> productDetailList = new ArrayList<>();
        // Each call gets a new result list. The cache is shared with buy, so details fetched here
        // let later purchases skip their own lookup.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(productsType).setSkusList(productIdList).build();
        SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // On a non-OK code the callback still runs with an empty list, so callers cannot
                // tell a failure apart from no matches.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (SkuDetails skuDetail : skuDetailsList) {
                        final String productId = skuDetail.getSku();
                        // Details for IDs that were not requested are neither cached nor returned.
                        if (productIdList.contains(productId)) {
                            cacheSkuDetails.put(productId, skuDetail);
                            ProductDetail productDetail = buildProductDetail(skuDetail);
                            productDetailList.add(productDetail);
                        }
                    }
                }
                if (callback != null) {
                    callback.onResult(productDetailList);
                }
            }
        };
        billingClient.querySkuDetailsAsync(params, listener);
    }

    /**
     * amount is the price in micros as Google reports it, so 1.99 becomes 1990000, while
     * localePrice is the formatted display string.
     */
    private ProductDetail buildProductDetail(@NonNull SkuDetails skuDetails) {
        return new ProductDetail.Builder()
                .productId(skuDetails.getSku())
                .localizedTitle(skuDetails.getTitle())
                .currencyCode(skuDetails.getPriceCurrencyCode())
                .amount(skuDetails.getPriceAmountMicros())
                .localePrice(skuDetails.getPrice())
                .localizedDescription(skuDetails.getDescription())
                .build();
    }

}
