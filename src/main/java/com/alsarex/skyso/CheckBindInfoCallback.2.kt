package com.alsarex.skyso

import com.alsarex.skyso.utils.MyInterface
import com.alsarex.skyso.utils.UserManager

import org.json.JSONObject

internal class CheckBindInfoCallback(private val activity: MainNewActivity) : MyInterface {

    @Throws(Exception::class)
    override fun resultDatas(data: JSONObject) {
        if (data.has("code") && data.getInt("code") == 200) {

            val bindInfo = data.getJSONObject("data")
            UserManager.instance.userBindInfo = bindInfo
            // Server data replaces the whole cache; commit writes synchronously, so it is stored
            // before the drawer refreshes.
            UserManager.instance.preferences.preferences.edit().putString("bindinfo_" + UserManager.instance.uid, bindInfo.toString()).commit()
            activity.resetBindInfo()
        }
    }

    override fun onFaile(result: JSONObject?) {

    }
}
