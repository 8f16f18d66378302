package com.alsarex.skyso

import android.content.DialogInterface
import android.view.KeyEvent

internal class ChangeStateKeyListener constructor(private val activity: MainNewActivity, private val code: Int) : DialogInterface.OnKeyListener {

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        if (code == 1336) {
            activity.logoutAction()
        }
        // Returning true consumes every key, Back included, so keys never cancel the dialog.
        return true
    }
}
