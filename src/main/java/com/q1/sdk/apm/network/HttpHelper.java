/*
 * Builds signed request parameters for the backend. appParams starts a map with the app key and
 * the synced time. putSignParams signs that map and then URL-encodes it in place. wrapperUrl joins
 * a command's URL with the params as a query string. putSignParams must run after every param has
 * been added, because it encodes each value it finds.
 */
package com.q1.sdk.apm.network;

import com.q1.common.util.GsonUtils;
import com.q1.sdk.apm.report.MetaUtils;
import com.q1.sdk.apm.report.Properties;
import com.q1.sdk.apm.utils.HMACSHA256Helper;
import com.q1.sdk.apm.utils.StringUtil;
import com.q1.sdk.apm.utils.TimeSync;

import java.net.URLEncoder;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class HttpHelper {

    /**
     * Keys are lowercased into a sorted map. Two keys that differ only by case collapse into one,
     * and the one iterated last wins.
     */
    private static Map<String, Object> lowercaseParams(Map<String, Object> params) {
        Map<String, Object> lowerParams = new TreeMap<>();
        for (Map.Entry<String, Object> item : params.entrySet()) {
            lowerParams.put(item.getKey().toLowerCase(), item.getValue());
        }
        return lowerParams;
    }


    /**
     * A new param map with what every signed request to the backend carries: the app key and the
     * synced time.
     */
    public static Map<String, Object> appParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("appKey", MetaUtils.appKey());
        params.put("timestamp", TimeSync.currentTimeMillis());
        return params;
    }

    /**
     * 签名并装载参数
     */
    public static String putSignParams(Map<String, Object> params, Map<String, Object> bodyParams) {
        // The signed input is the lowercased params in ascending key order, plus the body params
        // as one JSON string under "body" when they are non-null and non-empty. For example,
        // appKey and timestamp with a body sort as appkey, body, timestamp.
        Map<String, Object> signParams = new TreeMap<>(new Comparator<String>() {
            public int compare(String left, String right) {
                // 升序排列
                return left.compareTo(right);
            }
        });
        signParams.putAll(lowercaseParams(params));
        if (bodyParams != null) {
            if (bodyParams.size() > 0) {
                signParams.put("body", GsonUtils.toJson(bodyParams));
            }
        }

        String sign = HMACSHA256Helper.sha256_HMAC(StringUtil.convertMap2String(signParams), MetaUtils.appKey());
        // The case of the sign key follows the isOverSea property. The sign is added after
        // signing, so it is not part of its own input. It is URL-encoded along with the other
        // values, while the returned string stays unencoded.
        if (Properties.getParam("isOverSea").toString().equals("true")) {
            params.put("Sign", sign);
        } else {
            params.put("sign", sign);
        }

        urlEncodeParams(params);

        return sign;
    }

    private static String wrapperUrl(Router.Cmd cmd, Map<String, Object> params) {
        String url = Router.makeUrl(cmd);
        StringBuilder sb = new StringBuilder();
        sb.append(url + "?");
        if (params != null) {
            sb.append(StringUtil.convertMap2String(params));
        }
        return sb.toString();
    }


    private static void urlEncodeParams(Map<String, Object> params) {
        try {
            for (Map.Entry<String, Object> item : params.entrySet()) {
                params.put(item.getKey(), URLEncoder.encode(item.getValue().toString()));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
