/*
 * Reconnects the activity to UserManager's current node after a smart-mode switch; a null node
 * throws.
 */
package com.alsarex.skyso

import com.alsarex.skyso.utils.UserManager

internal class ModelChangeSmartReconnectRunnable(private val listener: MainNewSpeedChangeListener) : Runnable {
    override fun run() {
        listener.activity.ssConnectAction(UserManager.getInstance().currentNodeInfo!!)
    }
}
