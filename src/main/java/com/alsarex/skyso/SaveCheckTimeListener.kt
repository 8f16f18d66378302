/*
 * Dialog button that records the current time, in whole seconds, under "ts_" plus json's "version"
 * in the given preferences.
 */
package com.alsarex.skyso

import android.content.DialogInterface
import android.content.SharedPreferences
import org.json.JSONObject

class SaveCheckTimeListener(sp:SharedPreferences,json:JSONObject):DialogInterface.OnClickListener {

    private var sp:SharedPreferences = sp

    private var json:JSONObject = json

    override fun onClick(p0: DialogInterface?, p1: Int) {
        var editor = sp.edit()
        // Integer division truncates milliseconds; for example, 1234567 ms becomes 1234.
        val ts = System.currentTimeMillis() / 1000
        editor.putLong("ts_" + json.getString("version"), ts)
        editor.commit()
    }

}
