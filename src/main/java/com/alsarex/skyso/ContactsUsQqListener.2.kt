package com.alsarex.skyso

import android.content.DialogInterface

import com.alsarex.skyso.utils.UserManager

internal class ContactsUsQqListener constructor(private val activity: MainNewActivity, private val qq: kotlin.jvm.internal.Ref.ObjectRef<Any>) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Without QQ installed the number goes to fuzhi; otherwise a chat URL built from it
        // launches.
        if (!UserManager.instance.isInstallQQ()) {
            activity.fuzhi(qq.element as String, true)
        } else {
            activity.launchUrl("http://wpa.qq.com/msgrd?v=3&uin=" + qq.element as String + "&site=qq&menu=yes")
        }
    }
}
