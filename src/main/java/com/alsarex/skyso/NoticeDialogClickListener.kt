/*
 * Handles the notice dialog's details button by passing the owner's "weburl" notice field to the
 * activity's launchUrl.
 */
package com.alsarex.skyso

import android.content.DialogInterface

class NoticeDialogClickListener(private val owner: NoticeTipClickListener) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val activity = owner.activity
        val noticeJson = owner.noticeJson
        activity.launchUrl(noticeJson.getString("weburl"))
    }
}
