/*
 * Forwards each click on its view to the activity's toSelectNodeList.
 */
package com.alsarex.skyso

import android.view.View

internal class SelectNodeListClickListener(private val activity: MainNewActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.toSelectNodeList()
    }
}
