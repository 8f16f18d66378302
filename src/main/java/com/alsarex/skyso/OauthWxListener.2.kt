package com.alsarex.skyso

import android.widget.Toast

import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener

import java.util.HashMap

class OauthWxListener(private val activity: MainNewActivity, private val plat: Platform) : PlatformActionListener {

    override fun onComplete(platform: Platform?, i: Int, map: HashMap<String, Any>?) {
        if (map != null)
        {
            // WeChat binds use unionid as the ID and send no second ID.
            val wxid = plat.getDb().get("unionid");

            activity.bindPlatform(wxid, null, "1")
        }
    }

    /**
     * Failure paths match the QQ listener: dismiss progress, then toast.
     */
    override fun onError(platform: Platform?, i: Int, throwable: Throwable?) {
        activity.progress.dismiss()
        Toast.makeText(activity, "未知错误", Toast.LENGTH_SHORT).show()
    }

    override fun onCancel(platform: Platform?, i: Int) {
        activity.progress.dismiss()
        Toast.makeText(activity, "取消授权", Toast.LENGTH_SHORT).show()
    }
}
