package com.alsarex.skyso

import android.content.DialogInterface

internal class LogoutClickListener constructor(private val activity: MainNewActivity) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Logs out no matter which dialog button value is passed.
        activity.logoutAction()
    }
}
