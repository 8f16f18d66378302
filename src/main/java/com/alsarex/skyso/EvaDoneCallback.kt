/*
 * Handles the reply to an evaluation request. On code 200 it stores "evealutation" as true in the
 * default MMKV store, asks UserManager to recheck the promo count, hides common_button and thanks
 * the user. Other codes and failures do nothing.
 */
package com.alsarex.skyso

import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.tencent.mmkv.MMKV
import com.alsarex.skyso.utils.MyInterface
import com.alsarex.skyso.utils.UserManager
import org.json.JSONObject

class EvaDoneCallback(activity:AppCompatActivity):MyInterface {

    private var activity: AppCompatActivity = activity

    override fun resultDatas(datas: JSONObject) {
        if (datas.has("code") && datas.getInt("code") == 200) {
            MMKV.defaultMMKV().encode("evealutation",true)
            UserManager.getInstance().checkPromoCount()
            // findViewById returns null if the current layout lacks common_button, and the next
            // line would then throw.
            val button = activity.findViewById<ImageView>(R.id.common_button)
            button.visibility = View.GONE
            Toast.makeText(activity, "感谢您的支持", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFaile(data: JSONObject?) {
        
    }
}
