package com.alsarex.skyso

import android.content.DialogInterface

internal class ContactsUsText2Listener constructor(private val activity: MainNewActivity, private val text2: kotlin.jvm.internal.Ref.ObjectRef<Any>) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The cast throws ClassCastException unless element holds a String.
        activity.fuzhi(text2.element as String, true)
    }
}
