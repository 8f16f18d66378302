package com.alsarex.skyso

import com.alsarex.skyso.utils.MyInterface

import org.json.JSONObject

internal class CheckUpdateCallback(private val activity: MainNewActivity) : MyInterface {

    @Throws(Exception::class)
    override fun resultDatas(data: JSONObject) {
        // Hands the whole response to checkUpdate without checking its code here.
        activity.checkUpdate(data)
    }

    override fun onFaile(result: JSONObject?) {

    }
}
