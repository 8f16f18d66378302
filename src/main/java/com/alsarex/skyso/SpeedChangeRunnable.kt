/*
 * Passes the user manager's current node info to ssConnectAction, and throws if none is set.
 */
package com.alsarex.skyso

import com.alsarex.skyso.utils.UserManager

class SpeedChangeRunnable(private val activity: MainActivity) : Runnable {

    override fun run() {
        val speedJson = UserManager.getInstance().currentNodeInfo!!
        activity.ssConnectAction(speedJson)
    }
}
