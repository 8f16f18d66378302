/*
 * On click, shows a dialog with the notice's title, content and a dismiss button.
 */
package com.alsarex.skyso

import android.app.AlertDialog
import android.view.View
import org.json.JSONObject

internal class NoticeClickListener(val activity: MainNewActivity, val noticeJson: JSONObject) : View.OnClickListener {
    override fun onClick(v: View) {
        val dg = AlertDialog.Builder(activity)
            .setTitle(noticeJson.getString("title"))
            .setMessage(noticeJson.getString("content"))
            .setPositiveButton("知道了", null)
        // A detail button is added only when weburl exists and has more than one character.
        if (noticeJson.has("weburl") && noticeJson.getString("weburl").length > 1) {
            dg.setNegativeButton("查看详情", NoticeDetailClickListener(this))
        }
        dg.create().show()
    }
}
