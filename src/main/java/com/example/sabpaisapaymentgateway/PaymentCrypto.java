/*
 * Encrypts text to Base64 and decrypts it back, using AES in CBC mode with PKCS5 padding. Both
 * directions build the cipher through one shared helper.
 */
package com.example.sabpaisapaymentgateway;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with the merchant's key and IV (their UTF-8 bytes); cipher text travels as Base64.
 */
public class PaymentCrypto {

    public static String encrypt(String key, String iv, String text) throws Exception {
        // With a 16-byte key, a 5-character ASCII text pads to one 16-byte block, which encodes to
        // 24 Base64 characters with no line breaks.
        byte[] out = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String key, String iv, String text) throws Exception {
        // Base64.DEFAULT accepts input that contains line breaks.
        byte[] out = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(text, Base64.DEFAULT));
        return new String(out, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The UTF-8 key must be 16, 24 or 32 bytes and the IV exactly 16 bytes; otherwise init
        // throws.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }
}
