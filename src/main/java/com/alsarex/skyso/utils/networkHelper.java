/*
 * Builds request URLs and signs request parameters. getRequestUrl appends each key and URL-encoded
 * value of a JSON object as a query string. getParsWithToken adds fixed fields and a timestamp,
 * sorts all entries by key, joins them as key=encodedValue pairs with "&", hashes that string with
 * md5 and stores part of the digest as "token". The timestamp uses the singleton's leftTime
 * offset, so it is read through getInstance.
 */
package com.alsarex.skyso.utils;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class networkHelper {
    networkHelper() {
    }

    /**
     * The holder class is initialised only on the first call, and JVM class initialisation makes
     * that creation happen once even across threads.
     */
    public static final networkHelper getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * 管理单例对象
     *
     */
    private static class LazyHolder {
        static final networkHelper INSTANCE = new networkHelper();
    }

    private static AES aesTool = new AES();
    /**
     * Offset in seconds added to the device clock when building "_t"; it starts at 0.
     */
    private long leftTime = 0;

    /**
     * 获取当前url
     *
     * @param BASE_URL
     * @param jsonObject
     * @return
     */
    public static String getRequestUrl(String BASE_URL, JSONObject jsonObject) {
        Iterator<String> it = jsonObject.keys();
        String key = "";
        String value = "";
        String tempUrl = "";
        while (it.hasNext()) {
            try {
                key = it.next();
                value = URLEncoder.encode(jsonObject.getString(key), "UTF-8");
                // The first pair gets "?" and later ones "&", so {"a":"1 2","b":"x"} gives
                // BASE_URL?a=1+2&b=x. A key whose value fails to read or encode is skipped, and an
                // empty object returns BASE_URL unchanged.
                if (tempUrl.length() < 1) {
                    tempUrl += "?" + key + "=" + value;
                } else {
                    tempUrl += "&" + key + "=" + value;
                }

            } catch (JSONException | UnsupportedEncodingException e) {
            }
        }
        return BASE_URL + tempUrl;
    }

    // 接口加密算法处理
    public JSONObject getParsWithToken(JSONObject data) {
        try {
            data.put("version", "3.1.3");
            // A caller-supplied "_t" is kept and signed as given; otherwise the current Unix
            // seconds plus leftTime are used.
            if (!data.has("_t")) data.put("_t", getTimeStampStr());
            data.put("salt", "SALT_PLACEHOLDER");
            data.put("device", "ANDROID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Iterator it = data.keys();
        String key = "";
        // The TreeMap orders keys by natural string order, so the signed string does not depend on
        // the JSON object's iteration order.
        SortedMap<String, String> para = new TreeMap<String, String>();
        try {
            while (it.hasNext()) {
                key = it.next().toString();
                para.put(key, data.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String p = "";
        Iterator iter = para.entrySet().iterator();
        while (iter.hasNext()) {// 遍历KEY值
            Map.Entry entry = (Map.Entry) iter.next();
            // Only the first pair is written without a leading "&".
            if (p.length() > 0) {
                try {
                    p += "&" + entry.getKey() + "=" + URLEncoder.encode((String) entry.getValue(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    p += "&" + entry.getKey() + "=" + entry.getValue();
                }
            } else {
                try {
                    p = entry.getKey() + "=" + URLEncoder.encode((String) entry.getValue(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    p = entry.getKey() + "=" + entry.getValue();
                }
            }
        }
        try {
            // Characters 5 through 20 of the 32-character hex digest form the 16-character token;
            // it is added after hashing, so it is not part of the signed string.
            data.put("token", (md5(p)).substring(5, 21));
        } catch (JSONException e) {
        }
        // The salt takes part in the signature but is removed before returning. The caller's
        // object is changed in place and returned.
        data.remove("salt");
        return data;
    }

    private static String getTimeStampStr() {
        return String.valueOf(System.currentTimeMillis() / 1000 + networkHelper.getInstance().leftTime);
    }

    private static String md5(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest(string.getBytes());
            String result = "";
            for (byte b : bytes) {
                String temp = Integer.toHexString(b & 0xff);
                // Pads single-digit bytes so every byte contributes two hex characters.
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result += temp;
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
