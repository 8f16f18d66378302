package com.alsarex.skyso

import android.view.View

class LogoutClickListener(private val activity: MainActivity) : View.OnClickListener {

    /**
     * Logs out through the activity without asking for confirmation here.
     */
    override fun onClick(view: View) {
        activity.logout()
    }
}
