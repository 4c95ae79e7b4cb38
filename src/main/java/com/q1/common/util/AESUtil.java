/*
 * Encrypts and decrypts strings with AES in ECB mode without cipher padding, and carries
 * ciphertext as Base64 without line wraps. encrypt pads the UTF-8 bytes with zeros to a whole
 * number of blocks, and desEncrypt strips trailing zeros, so the two round-trip any text that does
 * not itself end in zero bytes. Both take the key as a string whose bytes form the AES key. Both
 * return null when the cipher throws and an empty string when the key is empty.
 */
package com.q1.common.util;

import android.text.TextUtils;
import android.util.Base64;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {
    private static String key = "";

    // 密钥算法
    private static final String KEY_ALGORITHM = "AES";

    /**
     * NoPadding accepts only whole blocks, so the caller pads the input itself.
     */
    private static final String DEFAULT_CIPHER_ALGORITHM = "AES/ECB/NoPadding";// 默认的加密算法

    private static final int KEYLENGHT = 32;

    /**
     * AES 加密操作
     *
     * @param cleartext 待加密内容
     * @return 返回Base64转码后的加密数据
     */
    public static String encrypt(String key, String cleartext) {
        try {
        	if(TextUtils.isEmpty(key)) {
        		CommLogUtils.w(" key cannot be empty");
        		return "";
        	}

            Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);

            int blockSize = cipher.getBlockSize();

            byte[] dataBytes = cleartext.getBytes("UTF-8");
            int plaintextLength = dataBytes.length;
            // With 16-byte AES blocks, 20 bytes become 20 + (16 - 4) = 32, while 32 bytes stay 32
            // and empty text stays empty.
            if (plaintextLength % blockSize != 0) {
                plaintextLength = plaintextLength + (blockSize - (plaintextLength % blockSize));
            }

            // A new array is zero-filled, so the copy leaves zero bytes after the text as padding.
            byte[] plaintext = new byte[plaintextLength];
            System.arraycopy(dataBytes, 0, plaintext, 0, dataBytes.length);

            // The key bytes use the platform default charset and must total 16, 24 or 32 bytes;
            // otherwise init throws and the method returns null.
            SecretKeySpec keyspec = new SecretKeySpec(key.getBytes(), "AES");

            cipher.init(Cipher.ENCRYPT_MODE, keyspec);

            byte[] encrypted = cipher.doFinal(plaintext);
            return new String(Base64.encode(encrypted, Base64.NO_WRAP), "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * AES 解密操作
     *
     * @param encrypted 加密的数据
     * @return 解密后的内容
     */
    public static String desEncrypt(String key, String encrypted) {
        if (TextUtils.isEmpty(key)) {
            CommLogUtils.e("desEncrypt, key is empty");
            return "";
        }

        if (TextUtils.isEmpty(encrypted)) {
            CommLogUtils.e("desEncrypt, 原字符串data为空");
            return "";
        }

        try {
            byte[] encryptedBytes = Base64.decode(encrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
            byte[] res = cipher.doFinal(encryptedBytes);
            // encrypt pads the plaintext with zero bytes to the block size; they are not part of it.
            int length = res.length;
            // This also removes zero bytes that genuinely ended the original text.
            while (length > 0 && res[length - 1] == 0) {
                length--;
            }
            return new String(res, 0, length, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            CommLogUtils.e("desEncrypt Exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * Derives a 128-bit AES key from a KeyGenerator seeded with the password bytes, and returns
     * null if no AES generator is available.
     */
    private static SecretKeySpec getSecretKey(final String password) {
        try {
            KeyGenerator kg = KeyGenerator.getInstance(KEY_ALGORITHM);
            kg.init(128, new SecureRandom(password.getBytes()));
            SecretKey secretKey = kg.generateKey();
            return new SecretKeySpec(secretKey.getEncoded(), KEY_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            CommLogUtils.e(e.getMessage());
            e.printStackTrace();
        }
        return null;

    }

    /**
     * 在字符串末尾补0，直到达到指定长度
     *
     * @param str 源字符串
     * @return 补充后的字符
     */
    public static String addZeroForNum(String str, int strLength) {
        // Appends one 0 at a time until the length reaches strLength, so "12" with 5 gives
        // "12000"; a string already long enough is returned unchanged.
        int strLen = str.length();
        StringBuffer sb = null;
        while (strLen < strLength) {
            sb = new StringBuffer();
            sb.append(str).append("0"); // 右补0
            str = sb.toString();
            strLen = str.length();
        }
        return str;
    }


}
