/*
 * Click handler that calls MainActivity.toNoticeWeb for any view it is attached to.
 */
package com.alsarex.skyso

import android.view.View

class ToNoticeWebListener(activity:MainActivity): View.OnClickListener {
    private var activity:MainActivity = activity

    override fun onClick(p0: View?) {
        activity.toNoticeWeb()
    }
}
