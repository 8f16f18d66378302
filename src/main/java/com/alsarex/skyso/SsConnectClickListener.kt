/*
 * Connect button handler: with no current node it opens node selection, otherwise it connects
 * using that node.
 */
package com.alsarex.skyso

import android.view.View

import com.alsarex.skyso.utils.UserManager

internal class SsConnectClickListener constructor(private val activity: MainNewActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (UserManager.instance.currentNodeInfo == null) {
            activity.toSelectNodeList()
        } else {
            activity.ssConnectAction(UserManager.instance.currentNodeInfo!!)
        }
    }
}
