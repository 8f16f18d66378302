/*
 * Dialog key listener that runs the screen's logout action only when it was built with code 1336.
 * It returns true for every key, so the dialog consumes all key presses, including back.
 */
package com.alsarex.skyso

import android.content.DialogInterface
import android.view.KeyEvent

class ChangeStateKeyListener private constructor(logoutAction:() -> Unit,code:Int):DialogInterface.OnKeyListener {

    constructor(activity: MainActivity, code: Int) : this(activity::logoutAction, code)

    constructor(activity: MainNewActivity, code: Int) : this(activity::logoutAction, code)

    private var logoutAction = logoutAction

    private var code:Int = code

    override fun onKey(p0: DialogInterface?, p1: Int, p2: KeyEvent?): Boolean {
        if(code == 1336){
            logoutAction()
        }
        return true
    }
}
