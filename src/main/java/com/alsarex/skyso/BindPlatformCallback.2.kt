package com.alsarex.skyso

import android.widget.Toast

import com.alsarex.skyso.utils.MyInterface
import com.alsarex.skyso.utils.UserManager

import org.json.JSONObject

internal class BindPlatformCallback(private val activity: MainNewActivity, private val plat: String, private val openID: String) : MyInterface {

    @Throws(Exception::class)
    override fun resultDatas(data: JSONObject) {
        // Progress is dismissed on every server reply, before the code is checked.
        activity.progress.dismiss()
        if (data.has("code") && data.getInt("code") == 200) {
            // Either branch saves the bind info under a key ending in uid, then refreshes the
            // drawer.
            if (UserManager.instance.userBindInfo is JSONObject)
            {
                UserManager.instance.userBindInfo!!.put(plat, openID)
                UserManager.instance.preferences.preferences.edit().putString("bindinfo_" + UserManager.instance.uid, UserManager.instance.userBindInfo!!.toString()).apply()
                activity.resetBindInfo()
            }
            else
            {
                // Nothing cached yet, so this starts a new object holding just this platform.
                val bindInfoObj = JSONObject()
                bindInfoObj.put(plat, openID)
                UserManager.instance.userBindInfo = bindInfoObj
                UserManager.instance.preferences.preferences.edit().putString("bindinfo_" + UserManager.instance.uid, UserManager.instance.userBindInfo!!.toString()).apply()
                activity.resetBindInfo()
            }
        }
        else if (data.has("msg"))
        {
            Toast.makeText(activity, data.getString("msg"), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFaile(result: JSONObject?) {
        activity.progress.dismiss()
        Toast.makeText(activity, "网络错误，请稍后再试", Toast.LENGTH_SHORT).show()
    }
}
