/*
 * Derives a device identifier by joining the ANDROID_ID secure setting, Build.SERIAL and a fixed
 * suffix, then hashing the result with toMD5 into 32 lowercase hex characters. Separately, isPad
 * reports whether the screen size class is large or bigger.
 */
package com.alsarex.skyso.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class UUIDS {
    /**
     * 得到全局唯一UUID
     */
    public static String getUniqueId(Context context){
        String serial = null;

        serial = "_skyso";
        String ANDROID_ID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID concatenates as the text "null", so hashing still proceeds.
        String id = ANDROID_ID + Build.SERIAL + serial;
        try {
            System.out.println("deviceID=== : "+ toMD5(id));
            return toMD5(id);
        }  catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
            // Reached only when MD5 is unavailable; the unhashed concatenation is returned
            // instead.
            return id;
    }
    /**
     * 判断是手机还是平板  true 平板
     */

    public static boolean isPad(Context context) {
        // The size constants increase from small to xlarge, so both large and xlarge screens count
        // as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String toMD5(String text) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        byte[] digest = messageDigest.digest(text.getBytes());
        StringBuilder stringBuilder = new StringBuilder();
        for (int aDigest : digest) {
            // Masking turns a negative byte into 0–255, so -1 becomes "ff" rather than "ffffffff".
            int i = aDigest & 0xFF;
            String hexString = Integer.toHexString(i);
            // Single-digit values get a leading zero, for example 10 becomes "0a", so each byte is
            // two characters and the result is always 32 long.
            if (hexString.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hexString);
        }
        return stringBuilder.toString();
    }
}
