/*
 * Receives the outcome of a platform authorization and turns success into a bind request.
 * Completion with a result map reads "unionid" from the platform's stored data and hands it to
 * bindPlatform with type "1". Cancel and error both dismiss the progress dialog and show a short
 * message. onComplete leaves the dialog showing.
 */
package com.alsarex.skyso

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import com.kaopiz.kprogresshud.KProgressHUD
import java.util.HashMap

class  OauthWxListener private constructor(activity:AppCompatActivity,plat:Platform,progress:KProgressHUD,bindPlatform:(String, String?, String) -> Unit):PlatformActionListener {

    /**
     * MainActivity's bindPlatform takes only the id and the type, so this lambda drops the middle
     * argument.
     */
    constructor(activity: MainActivity, plat: Platform) : this(activity, plat, activity.progress, { openId, _, type -> activity.bindPlatform(openId, type) })

    /**
     * MainNewActivity's bindPlatform already matches the three-argument shape, so it is passed as
     * a reference.
     */
    constructor(activity: MainNewActivity, plat: Platform) : this(activity, plat, activity.progress, activity::bindPlatform)

    private var activity = activity

    private var plat = plat

    private var progress = progress

    private var bindPlatform = bindPlatform

    /**
     * Binding starts only when the result map is non-null. The id is "unionid" from plat's db,
     * sent as "1" with no second id.
     */
    override fun onComplete(p0: Platform?, p1: Int, p2: HashMap<String, Any>?) {
        if (p2 != null) {
            var openId = plat.db["unionid"]
            bindPlatform(openId,null,"1")
        }
    }

    /**
     * Dismissing here matters because the progress dialog would otherwise stay up after the user
     * backs out of authorization.
     */
    override fun onCancel(p0: Platform?, p1: Int) {
        progress.dismiss()
        Toast.makeText(activity,"取消授权",Toast.LENGTH_SHORT).show()
    }

    override fun onError(p0: Platform?, p1: Int, p2: Throwable?) {
        progress.dismiss()
        Toast.makeText(activity,"未知错误",Toast.LENGTH_SHORT).show()
    }

}
