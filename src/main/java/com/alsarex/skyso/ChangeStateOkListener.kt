/*
 * Dialog button listener for MainActivity that calls logoutAction only for code 1336; with other
 * codes a click does nothing.
 */
package com.alsarex.skyso

import android.content.DialogInterface

class ChangeStateOkListener(activity:MainActivity,code:Int):DialogInterface.OnClickListener {

    private var activity = activity

    private var code:Int = code

    override fun onClick(p0: DialogInterface?, p1: Int) {
        if(code == 1336){
            activity.logoutAction()
        }
    }
}
