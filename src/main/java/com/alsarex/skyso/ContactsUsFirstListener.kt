/*
 * Dialog button that passes text2 to MainActivity.fuzhi with the flag true.
 */
package com.alsarex.skyso

import android.content.DialogInterface

class ContactsUsFirstListener(activity:MainActivity,text2:String):DialogInterface.OnClickListener {

    private var activity = activity

    private var text2 = text2

    override fun onClick(p0: DialogInterface?, p1: Int) {
        activity.fuzhi(text2,true)
    }

}
