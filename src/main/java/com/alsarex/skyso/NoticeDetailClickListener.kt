/*
 * Dialog button handler that has the activity launch the weburl of the notice held by its
 * NoticeClickListener.
 */
package com.alsarex.skyso

import android.content.DialogInterface

internal class NoticeDetailClickListener(private val listener: NoticeClickListener) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        listener.activity.launchUrl(listener.noticeJson.getString("weburl"))
    }
}
