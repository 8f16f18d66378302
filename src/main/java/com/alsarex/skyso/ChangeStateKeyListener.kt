package com.alsarex.skyso

import android.content.DialogInterface
import android.view.KeyEvent

class ChangeStateKeyListener(activity:MainActivity,code:Int):DialogInterface.OnKeyListener {

    private var activity = activity

    private var code:Int = code

    /**
     * Returning true consumes every key, so back cannot dismiss the dialog. Only code 1336 also
     * logs out.
     */
    override fun onKey(p0: DialogInterface?, p1: Int, p2: KeyEvent?): Boolean {
        if(code == 1336){
            activity.logoutAction()
        }
        return true
    }
}
