/*
 * Click handler that opens the node list through MainActivity.toSelectNodeList, ignoring which
 * view was clicked.
 */
package com.alsarex.skyso

import android.view.View

class ToSelectNodeListListener(activity:MainActivity): View.OnClickListener {
    private var activity:MainActivity = activity

    override fun onClick(p0: View?) {
        activity.toSelectNodeList()
    }
}
