package com.alsarex.skyso

import com.alsarex.skyso.utils.UserManager

/**
 * Delayed step of a mode change that reconnects the listener's activity to the current node; the
 * !! throws if no node is set by then.
 */
class GlobalModelChangeRunnable(listener:GlobalModelChangeListener):Runnable {
    private var listener:GlobalModelChangeListener = listener

    override fun run() {
        listener.activity.ssConnectAction(UserManager.getInstance().currentNodeInfo!!)
    }

}
