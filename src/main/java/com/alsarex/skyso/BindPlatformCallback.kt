package com.alsarex.skyso

import android.widget.Toast
import com.alsarex.skyso.utils.MyInterface
import com.alsarex.skyso.utils.UserManager
import org.json.JSONObject

class BindPlatformCallback(activity:MainActivity,plat:String,openId:String):MyInterface {

    private var activity: MainActivity = activity

    private var plat: String = plat

    private var openId: String = openId

    /**
     * The progress dialog is dismissed first, so it closes on every response, success or not.
     */
    override fun resultDatas(datas: JSONObject) {
        activity.progress.dismiss()
        if(datas.has("code") && datas.getInt("code") == 200){
            // The existing bind object is changed in place, so the saved string keeps earlier
            // bindings. Otherwise a new object holds only this one.
            if(UserManager.getInstance().userBindInfo is JSONObject){
                var json:JSONObject = UserManager.getInstance().userBindInfo!!
                json.put(plat,openId)
                // The prefs key is per user, "bindinfo_" + uid.
                UserManager.getInstance().preferences.preferences.edit().putString("bindinfo_"+UserManager.getInstance().uid,UserManager.getInstance().userBindInfo!!.toString()).apply()
                activity.resetBindInfo()
            }else{
                var json:JSONObject = JSONObject()
                json.put(plat,openId)
                UserManager.getInstance().userBindInfo = json
                UserManager.getInstance().preferences.preferences.edit().putString("bindinfo_"+UserManager.getInstance().uid,UserManager.getInstance().userBindInfo!!.toString()).apply()
                activity.resetBindInfo()
            }
        }else{
            // A non-200 response without "msg" closes the dialog and shows nothing.
            if(datas.has("msg")){
                Toast.makeText(activity,datas.getString("msg"),Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onFaile(data: JSONObject) {
        activity.progress.dismiss()
        Toast.makeText(activity,"网络错误，请稍后再试",Toast.LENGTH_SHORT).show()
    }
}
