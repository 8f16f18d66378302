package com.alsarex.skyso

import android.view.View

/**
 * Any click logs out through the activity; the clicked view is not used.
 */
internal class LogoutClickListener(private val activity: MainNewActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.logout()
    }
}
