// Plain stand-in for the ShareSDK sign-in service (not rebuilt; not served by any Maven registry).
// Every platform answers as a user who did not authorise, unless a test calls testAccount.
package cn.sharesdk.framework;

import android.app.Activity;

import java.util.HashMap;

public class ShareSDK {
    private static final HashMap<String, String[]> accounts = new HashMap<>();
    private static final HashMap<String, Platform> platforms = new HashMap<>();

    public static Platform getPlatform(String name) {
        Platform platform = platforms.get(name);
        if (platform == null) {
            platform = new Platform(accounts.get(name));
            platforms.put(name, platform);
        }
        return platform;
    }

    public static void setActivity(Activity activity) {
    }

    /**
     * For tests only: the user of platform {@code name} (QQ.NAME, Wechat.NAME) authorises with this
     * account on the next showUser; a null userId makes them decline again. Either way the platform
     * starts over as not yet authorised.
     */
    public static void testAccount(String name, String userId, String unionId, String nickname) {
        if (userId == null) accounts.remove(name);
        else accounts.put(name, new String[]{userId, unionId, nickname});
        platforms.remove(name);
    }
}
