/*
 * Handles the server's reply to a request that binds an account id from a login platform to the
 * current user. On success it records the pair plat → openId in UserManager's cached bind info,
 * creating that object when none exists. It then saves the whole object as a string under
 * "bindinfo_" plus the uid and calls resetBindInfo so the screen can refresh. On any other reply
 * it shows the server's msg, if one is present. Both paths dismiss the progress dialog first.
 */
package com.alsarex.skyso

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.kaopiz.kprogresshud.KProgressHUD
import com.alsarex.skyso.utils.MyInterface
import com.alsarex.skyso.utils.UserManager
import org.json.JSONObject

/**
 * Serves both main screens: each constructor hands over that screen's progress dialog and
 * resetBindInfo.
 */
class BindPlatformCallback private constructor(activity:AppCompatActivity,plat:String,openId:String,progress:KProgressHUD,resetBindInfo:() -> Unit):MyInterface {

    /**
     * MainActivity and MainNewActivity are unrelated types here, so each needs its own constructor
     * to lift out the same two members.
     */
    constructor(activity: MainActivity, plat: String, openId: String) : this(activity, plat, openId, activity.progress, activity::resetBindInfo)

    constructor(activity: MainNewActivity, plat: String, openID: String) : this(activity, plat, openID, activity.progress, activity::resetBindInfo)

    private var activity: AppCompatActivity = activity

    private var plat: String = plat

    private var openId: String = openId

    private var progress: KProgressHUD = progress

    private var resetBindInfo: () -> Unit = resetBindInfo

    override fun resultDatas(datas: JSONObject) {
        progress.dismiss()
        // Only a present code equal to 200 counts as success; a missing code or another value,
        // such as 500, goes to the message branch.
        if(datas.has("code") && datas.getInt("code") == 200){
            if(UserManager.getInstance().userBindInfo is JSONObject){
                var json:JSONObject = UserManager.getInstance().userBindInfo!!
                // This mutates UserManager's own object, and put replaces an existing key, so
                // binding the same plat again overwrites the earlier id.
                json.put(plat,openId)
                UserManager.getInstance().preferences.preferences.edit().putString("bindinfo_"+UserManager.getInstance().uid,UserManager.getInstance().userBindInfo!!.toString()).apply()
                resetBindInfo()
            }else{
                var json:JSONObject = JSONObject()
                json.put(plat,openId)
                UserManager.getInstance().userBindInfo = json
                UserManager.getInstance().preferences.preferences.edit().putString("bindinfo_"+UserManager.getInstance().uid,UserManager.getInstance().userBindInfo!!.toString()).apply()
                resetBindInfo()
            }
        }else{
            // When msg is absent, a failed reply ends silently apart from the closed progress
            // dialog.
            if(datas.has("msg")){
                Toast.makeText(activity,datas.getString("msg"),Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Transport failures ignore data and always show the same network-error text.
     */
    override fun onFaile(data: JSONObject?) {
        progress.dismiss()
        Toast.makeText(activity,"网络错误，请稍后再试",Toast.LENGTH_SHORT).show()
    }
}
