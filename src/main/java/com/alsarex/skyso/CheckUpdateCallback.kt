/*
 * Forwards every reply that reaches resultDatas unchanged to the screen's checkUpdate, whatever
 * its code, so checkUpdate must inspect the reply itself; failures are dropped.
 */
package com.alsarex.skyso

import com.alsarex.skyso.utils.MyInterface
import org.json.JSONObject

class CheckUpdateCallback private constructor(checkUpdate:(JSONObject) -> Unit): MyInterface {

    constructor(activity: MainActivity) : this(activity::checkUpdate)

    constructor(activity: MainNewActivity) : this(activity::checkUpdate)

    private var checkUpdate:(JSONObject) -> Unit = checkUpdate

    override fun resultDatas(datas: JSONObject) {
        checkUpdate(datas)
    }

    override fun onFaile(obj: JSONObject?) {

    }
}
