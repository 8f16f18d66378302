/*
 * Dialog button that passes text3 to MainActivity.fuzhi with the flag true.
 */
package com.alsarex.skyso

import android.content.DialogInterface

class ContactsUsSecondListener(activity:MainActivity,text3:String):DialogInterface.OnClickListener {

    private var activity = activity

    private var text3 = text3

    override fun onClick(p0: DialogInterface?, p1: Int) {
        activity.fuzhi(text3,true)
    }

}
