/*
 * Starts the SelectModelView activity from the main activity when its view is clicked.
 */
package com.alsarex.skyso

import android.content.Intent
import android.view.View

internal class OpenSelectModelClickListener(private val activity: MainNewActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.startActivity(Intent(activity, SelectModelView::class.java))
    }
}
