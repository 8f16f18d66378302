package com.alsarex.skyso

import android.view.View
import android.widget.ImageView
import android.widget.Toast

import com.tencent.mmkv.MMKV
import com.alsarex.skyso.utils.MyInterface
import com.alsarex.skyso.utils.UserManager

import org.json.JSONObject

internal class EvaDoneCallback(private val activity: MainNewActivity) : MyInterface {

    @Throws(Exception::class)
    override fun resultDatas(data: JSONObject) {
        // Success needs a code key equal to 200; other responses and onFaile change nothing.
        if (data.has("code") && data.getInt("code") == 200) {
            // The flag is saved before the promo count is rechecked and the button hidden.
            MMKV.defaultMMKV().encode("evealutation", true)
            UserManager.instance.checkPromoCount()
            val v_money = activity.findViewById<ImageView>(R.id.common_button)
            v_money.visibility = View.GONE
            Toast.makeText(activity, "感谢您的支持", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFaile(result: JSONObject?) {

    }
}
