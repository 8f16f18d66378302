/*
 * Connects the activity to UserManager's current node when run; throws if no node is selected.
 */
package com.alsarex.skyso

import com.alsarex.skyso.utils.UserManager

internal class SpeedChangeReconnectRunnable(private val activity: MainNewActivity) : Runnable {
    override fun run() {
        activity.ssConnectAction(UserManager.getInstance().currentNodeInfo!!)
    }
}
