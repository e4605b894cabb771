/*
 * Two encoding helpers: one decodes Base64 into text using the platform default charset, and one
 * hashes bytes with MD5 into a lowercase hex string.
 */
package com.jalredex.prizebondwallet.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class CodecUtil {
    public static String decodeBase64(String encoded){
        return new String(Base64.decode(encoded, Base64.DEFAULT));
    }

    public static String md5Hex(byte[] data){
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] result = digest.digest(data);
            StringBuffer output = new StringBuffer();

            for (int i = 0; i < result.length; i++) {
                // OR-ing with 0x100 forces three hex digits, so the substring keeps the last two
                // along with any leading zero. For example, byte 0x0a gives "10a" and then "0a".
                output.append(Integer.toHexString((result[i] & 0xFF) | 0x100).substring(1,3));
            }

            return output.toString();
        }
        catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }

        return null;
    }
}
