package com.solmetia.payu.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * PayU's request hashes: SHA-512 of the hash string with the salt appended, or, for hashes that
 * PayU signs with the merchant secret key (lookup_api_hash), HMAC-SHA1 keyed by that key. Lower-case
 * hex; "" when the hash can't be made.
 */
public class HashUtils {

    public static String calculateHash(String data, String salt, String key) {
        try {
            byte[] hash;
            if (key != null && !key.isEmpty()) {
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
                hash = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            } else {
                hash = MessageDigest.getInstance("SHA-512").digest((data + salt).getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            return "";
        }
    }
}
