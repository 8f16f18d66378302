/*
 * Connect-button handler. When UserManager holds no current node, it opens the node list;
 * otherwise it starts a connection to that node.
 */
package com.alsarex.skyso

import android.view.View
import com.alsarex.skyso.utils.UserManager

class ConnectButtonListener(activity:MainActivity): View.OnClickListener {
    private var activity:MainActivity = activity

    override fun onClick(p0: View?) {
        if (UserManager.getInstance().currentNodeInfo == null) {
            activity.toSelectNodeList()
        } else {
            activity.ssConnectAction(UserManager.getInstance().currentNodeInfo!!)
        }
    }

}
