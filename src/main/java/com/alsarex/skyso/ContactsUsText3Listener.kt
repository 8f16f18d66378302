/*
 * Dialog button handler that passes the stored text3 string, with a true flag, to the activity's
 * fuzhi method.
 */
package com.alsarex.skyso

import android.content.DialogInterface

internal class ContactsUsText3Listener constructor(private val activity: MainNewActivity, private val text3: String) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.fuzhi(text3, true)
    }
}
