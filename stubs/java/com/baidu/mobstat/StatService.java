// Plain stand-in for the Baidu mobile statistics service (not rebuilt; not served by any Maven registry):
// nothing is recorded or sent.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
    public static void start(Context context) {
    }
}
