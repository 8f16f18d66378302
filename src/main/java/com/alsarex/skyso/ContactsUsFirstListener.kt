package com.alsarex.skyso

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class ContactsUsFirstListener(activity:MainActivity,text2:Ref.ObjectRef<*>):DialogInterface.OnClickListener {

    private var activity = activity

    private var text2 = text2

    override fun onClick(p0: DialogInterface?, p1: Int) {
        // The Ref is read at click time. The cast throws if element is not a String.
        activity.fuzhi(text2.element as String,true)
    }

}
