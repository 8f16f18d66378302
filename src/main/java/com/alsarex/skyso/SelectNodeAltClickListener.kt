/*
 * Click handler that sends the user to the activity's node selection list.
 */
package com.alsarex.skyso

import android.view.View

internal class SelectNodeAltClickListener constructor(private val activity: MainNewActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        activity.toSelectNodeList()
    }
}
