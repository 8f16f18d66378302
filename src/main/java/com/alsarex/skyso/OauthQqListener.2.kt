package com.alsarex.skyso

import android.widget.Toast

import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener

import java.util.HashMap

class OauthQqListener(private val activity: MainNewActivity, private val plat: Platform) : PlatformActionListener {

    override fun onComplete(platform: Platform?, i: Int, map: HashMap<String, Any>?) {
        if (map != null)
        {
            val qid = plat.getDb().get("userID");
            val qunionid = plat.getDb().get("unionid");

            // QQ binds send userID and unionid with platform code "2"; WeChat sends "1".
            activity.bindPlatform(qid, qunionid, "2")
        }
    }

    /**
     * Error and cancel both dismiss progress, then show different toasts.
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
