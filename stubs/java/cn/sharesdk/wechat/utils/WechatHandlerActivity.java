// Plain stand-in for the ShareSDK WeChat service (not rebuilt): the activity WeChat calls back into.
// No WeChat runs here, so only a test delivers a message (testMessage); onCreate hands it to the
// matching hook and the activity finishes.
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.os.Bundle;

public class WechatHandlerActivity extends Activity {
    private static WXMediaMessage pending;
    private static boolean pendingShow;

    /** For tests only: the next WechatHandlerActivity created receives msg, as a "show" request if show. */
    public static void testMessage(WXMediaMessage msg, boolean show) {
        pending = msg;
        pendingShow = show;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXMediaMessage msg = pending;
        pending = null;
        if (msg != null) {
            if (pendingShow) onShowMessageFromWXReq(msg);
            else onGetMessageFromWXReq(msg);
        }
        finish();
    }

    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }
}
