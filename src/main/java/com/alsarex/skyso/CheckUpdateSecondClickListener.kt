/*
 * Dialog button handler that opens the link under the JSON key "url" through the activity's
 * launchUrl; getString throws if that key is missing.
 */
package com.alsarex.skyso

import android.content.DialogInterface

import org.json.JSONObject

internal class CheckUpdateSecondClickListener constructor(private val activity: MainNewActivity, private val json: JSONObject) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.launchUrl(json.getString("url"))
    }
}
