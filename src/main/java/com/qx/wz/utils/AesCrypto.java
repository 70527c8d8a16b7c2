/*
 * Encrypts strings with AES under a key derived from a fixed seed and packs the result as text:
 * the ciphertext bytes become uppercase hex, and that hex text is Base64-encoded. decrypt undoes
 * these steps in reverse order. Both methods swallow every exception and return an empty string
 * instead.
 */
package com.qx.wz.utils;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AesCrypto {

    public static String encrypt(String plaintext) {
        try {
            // The key is regenerated from the same seed on every call. encrypt and decrypt only
            // agree when the seeded generator yields the same key both times.
            byte[] rawKey = generateAesKey(("YOUR_AES_KEY_SEED").getBytes());
            byte[] result = plaintext.getBytes();

            SecretKeySpec secretKeySpec = new SecretKeySpec(rawKey, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            byte[] bbb = cipher.doFinal(result);
            // A ciphertext byte 0x3A becomes the characters '3A', and the Base64 of those ASCII
            // characters is returned. Each ciphertext byte therefore costs two hex characters
            // before Base64 adds its own growth, and Base64.DEFAULT also inserts line breaks.
            return Base64.encodeToString(bytesToHex(bbb).getBytes(), Base64.DEFAULT);
        } catch (Exception e) {
        }
        return "";
    }

    public static String decrypt(String strKey) {
        try {
            String decode = new String(Base64.decode(strKey, Base64.DEFAULT));
            byte[] rawKey = generateAesKey(("YOUR_AES_KEY_SEED").getBytes());
            // Odd-length or non-hex text, a wrong key or bad padding all end in the catch and give
            // an empty string.
            byte[] enc = hexToBytes(decode);
            SecretKeySpec secretKeySpec = new SecretKeySpec(rawKey, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            byte[] result = cipher.doFinal(enc);
            return new String(result);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 将字节数组转换为十六进制字符串
     */
    private static String bytesToHex(byte[] byteArray) {
        if (byteArray == null) {
            return "";
        }

        final String hexDigits = "0123456789ABCDEF";

        StringBuffer hexBuffer = new StringBuffer(2 * byteArray.length);

        for (int i = 0; i < byteArray.length; i++) {
            // The shift is arithmetic, so the mask keeps only the high nibble. For byte -1 (0xFF),
            // (-1 >> 4) & 0x0F is 15, giving 'F', and the low nibble gives 'F' again, so the pair
            // is 'FF'.
            hexBuffer.append(hexDigits.charAt((byteArray[i] >> 4) & 0X0F))
                    .append(hexDigits.charAt(byteArray[i] & 0X0F));
        }

        return hexBuffer.toString();
    }

    /**
     * Derives the AES key from the given seed
     */
    private static byte[] generateAesKey(byte[] seeds) throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        // SHA1PRNG from the named provider is seeded before any output is drawn, and kgen.init
        // requests a 128-bit key from it, so the raw key is 16 bytes.
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        random.setSeed(seeds);
        // 128位密钥
        kgen.init(128, random);
        SecretKey secretKey = kgen.generateKey();
        byte[] raw = secretKey.getEncoded();
        return raw;
    }

    /**
     * 将十六进制字符串转换为字节数组
     */
    private static byte[] hexToBytes(String hexString) {
        // Each pair of characters gives one byte, and an odd trailing character is ignored. For
        // example, 'FF' parses to 255, and byteValue turns it into -1.
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2),
                    16).byteValue();

        }
        return bytes;
    }
}
