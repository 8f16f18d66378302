/*
 * Dialog button handler that calls the activity's logoutAction only when built with code 1336; any
 * other code does nothing.
 */
package com.alsarex.skyso

import android.content.DialogInterface

internal class ChangeStateClickListener constructor(private val activity: MainNewActivity, private val code: Int) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (code == 1336) {
            activity.logoutAction()
        }
    }
}
