package com.alsarex.skyso

import com.alsarex.skyso.utils.UserManager

/**
 * Connects MainActivity to UserManager's current node, which must be non-null when run executes.
 */
class GlobalModelConnectRunnable(activity:MainActivity):Runnable {

    var activity:MainActivity = activity

    override fun run() {
        activity.ssConnectAction(UserManager.getInstance().currentNodeInfo!!)
    }

}
