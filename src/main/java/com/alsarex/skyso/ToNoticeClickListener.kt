/*
 * Click handler that opens the activity's notice page through toNoticeWeb.
 */
package com.alsarex.skyso

import android.view.View

internal class ToNoticeClickListener constructor(private val activity: MainNewActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        activity.toNoticeWeb()
    }
}
