/*
 * Contact-dialog button for a QQ number. When UserManager reports that QQ is not installed, it
 * passes the number to fuzhi with true. Otherwise it opens a chat link built from the number
 * through launchUrl.
 */
package com.alsarex.skyso

import android.content.DialogInterface
import com.alsarex.skyso.utils.UserManager

class ContactsUsQqListener private constructor(fuzhi:(String?, Boolean) -> Unit,launchUrl:(String) -> Unit,qq:String):DialogInterface.OnClickListener {

    constructor(activity: MainActivity, qq: String) : this(activity::fuzhi, activity::launchUrl, qq)

    constructor(activity: MainNewActivity, qq: String) : this(activity::fuzhi, activity::launchUrl, qq)

    private var fuzhi = fuzhi

    private var launchUrl = launchUrl

    private var qq = qq

    override fun onClick(p0: DialogInterface?, p1: Int) {
        if (!UserManager.getInstance().isInstallQQ) {
            fuzhi(qq,true)
        } else {
            // The number is concatenated as-is into the query string, with no encoding.
            launchUrl("http://wpa.qq.com/msgrd?v=3&uin=" + qq + "&site=qq&menu=yes")
        }
    }
}
