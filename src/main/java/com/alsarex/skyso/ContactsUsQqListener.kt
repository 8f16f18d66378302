package com.alsarex.skyso

import android.content.DialogInterface
import com.alsarex.skyso.utils.UserManager
import kotlin.jvm.internal.Ref

class ContactsUsQqListener private constructor(fuzhi:(String?, Boolean) -> Unit,launchUrl:(String) -> Unit,qq:Ref.ObjectRef<*>):DialogInterface.OnClickListener {

    constructor(activity: MainActivity, qq: Ref.ObjectRef<*>) : this(activity::fuzhi, activity::launchUrl, qq)

    constructor(activity: MainNewActivity, qq: Ref.ObjectRef<*>) : this(activity::fuzhi, activity::launchUrl, qq)

    private var fuzhi = fuzhi

    private var launchUrl = launchUrl

    private var qq = qq

    override fun onClick(p0: DialogInterface?, p1: Int) {
        // Without QQ installed, the number goes to fuzhi. With QQ it opens a chat link for that
        // uin.
        if (!UserManager.getInstance().isInstallQQ) {
            fuzhi(qq.element as String,true)
        } else {
            // `as` binds tighter than `+`, so only qq.element is cast.
            launchUrl("http://wpa.qq.com/msgrd?v=3&uin=" + qq.element as String + "&site=qq&menu=yes")
        }
    }
}
