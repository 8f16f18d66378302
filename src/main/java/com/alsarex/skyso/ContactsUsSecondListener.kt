package com.alsarex.skyso

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class ContactsUsSecondListener(activity:MainActivity,text3:Ref.ObjectRef<*>):DialogInterface.OnClickListener {

    private var activity = activity

    private var text3 = text3

    override fun onClick(p0: DialogInterface?, p1: Int) {
        // The Ref is read at click time. The cast throws if element is not a String.
        activity.fuzhi(text3.element as String,true)
    }

}
