/*
 * Dialog button handler that stores, in shared preferences, when an offered update version was
 * dismissed.
 */
package com.alsarex.skyso

import android.content.DialogInterface
import android.content.SharedPreferences

import org.json.JSONObject

internal class CheckUpdateDismissListener constructor(private val sp: SharedPreferences, private val json: JSONObject) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        val editor = sp.edit()
        // Whole seconds, not milliseconds: 5000 ms becomes 5.
        val ts = System.currentTimeMillis() / 1000
        // The key is "ts_" plus the JSON "version" string, so version 2.1 gives "ts_2.1".
        editor.putLong("ts_" + json.getString("version"), ts)
        editor.commit()
    }
}
