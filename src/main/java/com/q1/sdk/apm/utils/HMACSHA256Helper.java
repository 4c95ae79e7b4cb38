/*
 * Signs text with HMAC-SHA256, taking the UTF-8 bytes of both key and data.
 */
package com.q1.sdk.apm.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HMACSHA256Helper {

    /**
     * Lowercase hex HMAC-SHA256 of data under key; "" when the key is empty or unusable.
     */
    public static String sha256_HMAC(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // %064x left-pads with zeros because BigInteger drops leading zero bytes. A digest
            // starting with 0x0a would otherwise print only 63 hex digits.
            return String.format("%064x", new BigInteger(1, mac.doFinal(data.getBytes(StandardCharsets.UTF_8))));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }
}
