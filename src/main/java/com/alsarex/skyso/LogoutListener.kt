/*
 * Dialog button that runs the logout action of whichever main screen built it, whichever button
 * index arrives.
 */
package com.alsarex.skyso

import android.content.DialogInterface

class LogoutListener private constructor(logoutAction:() -> Unit):DialogInterface.OnClickListener {

    constructor(activity: MainActivity) : this(activity::logoutAction)

    constructor(activity: MainNewActivity) : this(activity::logoutAction)

    private var logoutAction = logoutAction

    override fun onClick(p0: DialogInterface?, p1: Int) {
        logoutAction()
    }

}
