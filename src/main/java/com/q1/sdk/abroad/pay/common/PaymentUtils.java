/*
 * Static helpers that move order data between the game's PayParams, the SDK's PaymentInfo and the
 * string or map forms carried through stores, server requests and reports. createPaymentInfo
 * builds the PaymentInfo; wrapperOrderInfo joins the SDK order, user and role ids with '*', and
 * the parse methods read fields in that same order from a Base64-encoded '*' string.
 * wrapperDeveloperPayloadToMap, wrapperPayExtra, wrapperPayExtraToMap and createEventParams
 * flatten an order into the payload and report shapes used by PayCheck and event reporting.
 * getPlatform maps numeric pay types to platform names.
 */
package com.q1.sdk.abroad.pay.common;

import android.text.TextUtils;

import com.q1.sdk.abroad.entity.PayParams;
import com.q1.sdk.abroad.report.entity.EventParams;
import com.q1.sdk.abroad.report.util.OnLineRole;
import com.q1.sdk.abroad.util.AccountUtils;
import com.q1.sdk.abroad.util.Base64Utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 支付工具类
 */
public class PaymentUtils {

    /**
     * A null orderItem leaves the product id and name unset. String.split drops trailing empty
     * parts, so "Gems*" gives productId Gems and no name, and "" gives an empty product id.
     */
    public static PaymentInfo createPaymentInfo(PayParams payParams) {
        PaymentInfo.Builder builder = new PaymentInfo.Builder();
        String orderItem = payParams.orderItem;
        if (orderItem != null) {
            // The product id is the last '*' part and the name is the part before it, so
            // "x*Gems*gem_100" gives productId gem_100 and productName Gems. An item with no '*'
            // is only a product id.
            String[] split = orderItem.split("\\*");
            builder.productId(split[split.length - 1]);
            if (split.length > 1) {
                builder.productName(split[split.length - 2]);
            }
        }
        // Role name and level come from the current online role, not from payParams, and the
        // numeric type is stored as its decimal string.
        return builder.userId(payParams.userId)
                .serverId(payParams.serverId)
                .userId(payParams.userId)
                .productType(payParams.type + "")
                .money(payParams.money)
                .roleId(payParams.roleId)
                .roleName(OnLineRole.name())
                .roleLevel(OnLineRole.level())
                .orderNo(payParams.orderNo)
                .orderSign(payParams.orderSign)
                .orderItem(orderItem)
                .currencyType(payParams.currencyType)
                .payNotifyUrl(payParams.payNotifyUrl)
                .developerPayload(payParams.developerPayload).build();
    }

    /**
     * Joins the three ids with '*' in the order sdk order id, user id, role id, for example
     * "S1*u2*r3"; a null field appears as "null".
     */
    public static String wrapperOrderInfo(PaymentInfo paymentInfo) {
        return paymentInfo.getSdkOrderID() + "*" + paymentInfo.getUserId() + "*" + paymentInfo.getRoleId();
    }

    /**
     * Returns "" when the input is empty, when decoding yields nothing, or when idx is outside the
     * parts. For example, a value decoding to "S1*u2*r3" with idx 1 gives "u2", and "S1**r3" gives
     * "" for idx 1 because inner empty parts are kept.
     */
    public static String parseObfuscatedAccountId(String obfuscatedAccountId, int idx) {
        if (TextUtils.isEmpty(obfuscatedAccountId)) {
            return "";
        }
        String decodeString = Base64Utils.decodeToString(obfuscatedAccountId);
        if (TextUtils.isEmpty(decodeString)) {
            return "";
        }
        String[] arrays = decodeString.split("\\*");
        if (arrays != null && idx >= 0 && idx < arrays.length && arrays[idx] != null) {
            return arrays[idx];
        } else {
            return "";
        }
    }

    /**
     * Indexes 0, 1 and 2 here and below follow the field order written by wrapperOrderInfo.
     */
    public static String parseSdkOrderId(String obfuscatedAccountId) {
        return parseObfuscatedAccountId(obfuscatedAccountId, 0);
    }

    public static String parseUserId(String obfuscatedAccountId) {
        return parseObfuscatedAccountId(obfuscatedAccountId, 1);
    }

    public static String parseRoleId(String obfuscatedAccountId) {
        return parseObfuscatedAccountId(obfuscatedAccountId, 2);
    }

    public static String parseObfuscatedProfileId(String obfuscatedProfileId, int idx) {
        if (TextUtils.isEmpty(obfuscatedProfileId)) {
            return "";
        }
        String decodeString = Base64Utils.decodeToString(obfuscatedProfileId);
        if (TextUtils.isEmpty(decodeString)) {
            return "";
        }
        String[] arrays = decodeString.split("\\*");
        if (arrays != null && idx >= 0 && idx < arrays.length && arrays[idx] != null) {
            return arrays[idx];
        } else {
            return "";
        }
    }

    public static String parseOrderId(String subsObfuscatedProfileId) {
        return parseObfuscatedProfileId(subsObfuscatedProfileId, 0);
    }

    public static String parseProductType(String subsObfuscatedProfileId) {
        return parseObfuscatedProfileId(subsObfuscatedProfileId, 1);
    }

    /**
     * Unlisted pay types, such as 9, return "", so callers get an empty platform name rather than
     * an error.
     */
    public static String getPlatform(int payType) {
        String platform = "";
        switch (payType) {
            case 1:
                platform = "google";
                break;
            case 3:
                platform = "mycard";
                break;
            case 5:
                platform = "amazon";
                break;
            case 6:
                platform = "googleSubs";
                break;
            case 7:
                platform = "catappult";
                break;
            case 10:
                platform = "sn";
                break;
            case 12:
                platform = "sh";
                break;
            case 11:
                platform = "tw";
                break;
            case 8:
                platform = "aw";
                break;
            case 2:
                platform = "onestore";
                break;
            case 4:
                platform = "huawei";
                break;
        }
        return platform;
    }

    /**
     * LinkedHashMap keeps insertion order, so the JSON key order is fixed. userid and actorid are
     * always present, falling back to the current account and online role when the order lacks
     * them, while the three order ids are added only when non-empty.
     */
    public static Map<String, String> wrapperDeveloperPayloadToMap(PaymentInfo paymentInfo) {
        Map<String, String> developerPayload = new LinkedHashMap<>();

        if (!TextUtils.isEmpty(paymentInfo.getUserId())) {
            developerPayload.put("userid", paymentInfo.getUserId());
        } else {
            developerPayload.put("userid", AccountUtils.getUserId());
        }

        if (!TextUtils.isEmpty(paymentInfo.getRoleId())) {
            developerPayload.put("actorid", paymentInfo.getRoleId());
        } else {
            developerPayload.put("actorid", OnLineRole.id());
        }

        if (!TextUtils.isEmpty(paymentInfo.getSdkOrderID())) {
            developerPayload.put("orderId", paymentInfo.getSdkOrderID());
        }

        if (!TextUtils.isEmpty(paymentInfo.getPlatformOrderId())) {
            developerPayload.put("purchaseOrderId", paymentInfo.getPlatformOrderId());
        }

        if (!TextUtils.isEmpty(paymentInfo.getOrderNo())) {
            developerPayload.put("gameOrderId", paymentInfo.getOrderNo());
        }

        return developerPayload;
    }

    /**
     * Produces "key=value;" pairs; several keys differ from the getters, with payNotifyUrl written
     * as payCheckUrl and currencyType as currencyCode. For example, orderNo "A1", serverId 7 and
     * money "6.99" with all else empty give "orderNo=A1;serverId=7;money=6.99;".
     */
    public static String wrapperPayExtra(PaymentInfo paymentInfo) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(paymentInfo.getOrderNo())) {
            builder.append("orderNo=").append(paymentInfo.getOrderNo()).append(";");
        }

        if (!TextUtils.isEmpty(paymentInfo.getOrderItem())) {
            builder.append("orderItem=").append(paymentInfo.getOrderItem()).append(";");
        }

        if (!TextUtils.isEmpty(paymentInfo.getOrderSign())) {
            builder.append("orderSign=").append(paymentInfo.getOrderSign()).append(";");
        }
        // serverId is the only field written without an emptiness check.
        builder.append("serverId=").append(paymentInfo.getServerId()).append(";");
        if (!TextUtils.isEmpty(paymentInfo.getMoney())) {
            builder.append("money=").append(paymentInfo.getMoney()).append(";");
        }

        if (!TextUtils.isEmpty(paymentInfo.getProductId())) {
            builder.append("productId=").append(paymentInfo.getProductId()).append(";");
        }

        if (!TextUtils.isEmpty(paymentInfo.getProductType())) {
            builder.append("productType=").append(paymentInfo.getProductType()).append(";");
        }

        if (!TextUtils.isEmpty(paymentInfo.getPayNotifyUrl())) {
            builder.append("payCheckUrl=").append(paymentInfo.getPayNotifyUrl()).append(";");
        }

        if (!TextUtils.isEmpty(paymentInfo.getSdkOrderID())) {
            builder.append("sdkOrderID=").append(paymentInfo.getSdkOrderID()).append(";");
        }

        if (!TextUtils.isEmpty(paymentInfo.getCurrencyType())) {
            builder.append("currencyCode=").append(paymentInfo.getCurrencyType()).append(";");
        }

        if (!TextUtils.isEmpty(paymentInfo.getPlatformOrderId())) {
            builder.append("platformOrderId=").append(paymentInfo.getPlatformOrderId()).append(";");
        }

        if (!TextUtils.isEmpty(paymentInfo.getPlatform())) {
            builder.append("platform=").append(paymentInfo.getPlatform()).append(";");
        }
        return builder.toString();
    }

    /**
     * Unlike wrapperPayExtra, all twelve keys are always put even when their values are null, a
     * null order gives an empty map, and HashMap keeps no key order; the key here is sdkOrderId
     * rather than sdkOrderID.
     */
    public static HashMap<String, Object> wrapperPayExtraToMap(PaymentInfo paymentInfo) {
        HashMap<String, Object> stringHashMap = new HashMap<>();
        if (paymentInfo == null) {
            return stringHashMap;
        }
        stringHashMap.put("orderNo", paymentInfo.getOrderNo());
        stringHashMap.put("orderItem", paymentInfo.getOrderItem());
        stringHashMap.put("orderSign", paymentInfo.getOrderSign());
        stringHashMap.put("serverId", paymentInfo.getServerId());
        stringHashMap.put("money", paymentInfo.getMoney());
        stringHashMap.put("productId", paymentInfo.getProductId());
        stringHashMap.put("productType", paymentInfo.getProductType());
        stringHashMap.put("payCheckUrl", paymentInfo.getPayNotifyUrl());
        stringHashMap.put("sdkOrderId", paymentInfo.getSdkOrderID());
        stringHashMap.put("currencyCode", paymentInfo.getCurrencyType());
        stringHashMap.put("platformOrderId", paymentInfo.getPlatformOrderId());
        stringHashMap.put("platform", paymentInfo.getPlatform());
        return stringHashMap;
    }

    /**
     * A null order yields params holding only the current account's user id; otherwise the full
     * order fields are copied and the extra field carries the wrapperPayExtra string.
     */
    public static EventParams createEventParams(PaymentInfo paymentInfo) {
        if (paymentInfo == null) {
            return new EventParams.Builder().userId(AccountUtils.getUserId()).build();
        }

        return new EventParams.Builder()
                .serverId(paymentInfo.getServerId()).userId(paymentInfo.getUserId()).amount(paymentInfo.getMoney())
                .roleId(paymentInfo.getRoleId()).roleName(OnLineRole.name()).roleLevel(OnLineRole.level())
                .orderNo(paymentInfo.getOrderNo()).payCurrencyType(paymentInfo.getCurrencyType())
                .extra(PaymentUtils.wrapperPayExtra(paymentInfo)).build();
    }
}
