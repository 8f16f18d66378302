package com.alsarex.skyso

import android.widget.Toast
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import java.util.HashMap

class  OauthWxListener(activity:MainActivity,plat:Platform):PlatformActionListener {

    private var activity = activity

    private var plat = plat

    /**
     * Binding starts only when the result map is non-null. The id is "unionid" from plat's db,
     * sent as "1".
     */
    override fun onComplete(p0: Platform?, p1: Int, p2: HashMap<String, Any>?) {
        if (p2 != null) {
            var openId = plat.db["unionid"]
            activity.bindPlatform(openId,"1")
        }
    }

    /**
     * Cancel and error both dismiss the progress dialog before showing a toast.
     */
    override fun onCancel(p0: Platform?, p1: Int) {
        activity.progress.dismiss()
        Toast.makeText(activity,"取消授权",Toast.LENGTH_SHORT).show()
    }

    override fun onError(p0: Platform?, p1: Int, p2: Throwable?) {
        activity.progress.dismiss()
        Toast.makeText(activity,"未知错误",Toast.LENGTH_SHORT).show()
    }

}
