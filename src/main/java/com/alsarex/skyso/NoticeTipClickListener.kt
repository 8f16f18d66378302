/*
 * Shows the stored notice JSON in an alert with "title" and "content", and may add a details
 * button that opens the link through NoticeDialogClickListener.
 */
package com.alsarex.skyso

import android.app.AlertDialog
import android.view.View

import org.json.JSONObject

class NoticeTipClickListener(
        val activity: MainActivity,
        val noticeJson: JSONObject
) : View.OnClickListener {

    override fun onClick(view: View) {
        val dialog = AlertDialog.Builder(activity)
                .setTitle(noticeJson.getString("title"))
                .setMessage(noticeJson.getString("content"))
                .setPositiveButton("知道了", null)
        // The details button is added only when "weburl" exists and is longer than one character.
        if (noticeJson.has("weburl") && noticeJson.getString("weburl").length > 1) {
            dialog.setNegativeButton("查看详情", NoticeDialogClickListener(this))
        }
        dialog.create().show()
    }
}
