/*
 * Dialog button that opens info's "url" through MainActivity.launchUrl. When usForce is true, it
 * re-runs checkUpdate with the saved reply json after opening the link.
 */
package com.alsarex.skyso

import android.content.DialogInterface
import org.json.JSONObject

class CheckUpdateSecondListener(activity:MainActivity,info:JSONObject,usForce:Boolean,json:JSONObject):
        DialogInterface.OnClickListener {

    private var activity: MainActivity = activity

    private var info:JSONObject = info

    private var usForce:Boolean = usForce

    private var json:JSONObject = json

    override fun onClick(p0: DialogInterface?, p1: Int) {
        // getString throws if info has no "url".
        var u = info.getString("url")
        activity.launchUrl(u)
        if (usForce) {
            activity.checkUpdate(json)
        }
    }
}
