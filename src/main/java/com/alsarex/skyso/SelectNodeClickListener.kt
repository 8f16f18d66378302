package com.alsarex.skyso

import android.view.View

/**
 * Forwards the click to the activity and ignores the clicked view.
 */
internal class SelectNodeClickListener(private val activity: MainActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        activity.toSelectNodeList()
    }
}
