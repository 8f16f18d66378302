package com.alsarex.skyso

import android.content.DialogInterface

class LogoutListener(activity:MainActivity):DialogInterface.OnClickListener {
    private var activity:MainActivity = activity

    /**
     * Logs out on whichever dialog button this listener is attached to.
     */
    override fun onClick(p0: DialogInterface?, p1: Int) {
        activity.logoutAction()
    }

}
