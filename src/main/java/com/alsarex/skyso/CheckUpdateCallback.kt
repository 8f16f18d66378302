package com.alsarex.skyso

import com.alsarex.skyso.utils.MyInterface
import org.json.JSONObject

class CheckUpdateCallback(activity:MainActivity): MyInterface {

    var activity:MainActivity = activity

    /**
     * Every response goes to checkUpdate without a code check. Failures are ignored.
     */
    override fun resultDatas(datas: JSONObject) {
        activity.checkUpdate(datas)
    }

    override fun onFaile(obj: JSONObject) {

    }
}
