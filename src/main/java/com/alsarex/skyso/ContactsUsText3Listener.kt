package com.alsarex.skyso

import android.content.DialogInterface

internal class ContactsUsText3Listener constructor(private val activity: MainNewActivity, private val text3: kotlin.jvm.internal.Ref.ObjectRef<Any>) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // element must hold a String when clicked, or the cast throws.
        activity.fuzhi(text3.element as String, true)
    }
}
