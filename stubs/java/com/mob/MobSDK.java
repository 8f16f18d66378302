// Plain stand-in for the MobSDK service (not rebuilt; not served by any Maven registry): init does nothing.
package com.mob;

import android.content.Context;

public class MobSDK {
    public static void init(Context context) {
    }
}
