/*
 * Loads the user's bind info from a server reply. On code 200 it replaces UserManager's
 * userBindInfo with the "data" object, saves it under "bindinfo_" plus the uid, and calls
 * resetBindInfo; other codes and failures are ignored.
 */
package com.alsarex.skyso

import com.alsarex.skyso.utils.MyInterface
import com.alsarex.skyso.utils.UserManager
import org.json.JSONObject

class CheckBindInfoCallback private constructor(resetBindInfo:() -> Unit):MyInterface {

    constructor(activity: MainActivity) : this(activity::resetBindInfo)

    constructor(activity: MainNewActivity) : this(activity::resetBindInfo)

    private var resetBindInfo:() -> Unit = resetBindInfo

    override fun resultDatas(datas: JSONObject) {
        if (datas.has("code") && datas.getInt("code") == 200) {
            // getJSONObject throws if "data" is missing or is not an object.
            var json = datas.getJSONObject("data")
            UserManager.getInstance().userBindInfo = json
            // commit writes synchronously, so the saved copy is on disk before resetBindInfo runs.
            UserManager.getInstance().preferences.preferences.edit().putString("bindinfo_"+UserManager.getInstance().uid,json.toString()).commit()
            resetBindInfo()
        }
    }

    override fun onFaile(data: JSONObject?) {
        
    }
}
