/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding and returns the cipher bytes as one
 * Base64 line, with key and IV given as text. A null argument or any failure comes back as null
 * instead of an exception.
 */
package com.zalmevik.hitv.hicloud.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC encryption of the secrets the protocol sends encrypted.
 */
public class AESUtil {

    /**
     * Encrypts the text with the key and iv (each taken as UTF-8 bytes, cut or zero-padded to 16)
     * and returns it in Base64; null on failure.
     */
    public String encrypt(String plain, String key, String iv) {
        if (plain == null || key == null || iv == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Arrays.copyOf pads short input with zero bytes and drops anything past 16 bytes, so
            // the key is always 16 bytes and AES-128 is used; a non-ASCII character takes two or
            // more of those bytes.
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16), "AES"),
                    new IvParameterSpec(Arrays.copyOf(iv.getBytes(StandardCharsets.UTF_8), 16)));
            // PKCS5 padding always adds 1 to 16 bytes: 5 bytes of text give 16 bytes of cipher (24
            // Base64 characters), and 16 bytes give 32 (44 characters).
            byte[] data = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
