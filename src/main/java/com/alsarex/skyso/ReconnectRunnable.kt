/*
 * Restarts the activity's connection by disconnecting first and then connecting again.
 */
package com.alsarex.skyso

class ReconnectRunnable(private val activity: MainActivity) : Runnable {

    override fun run() {
        activity.connection.disconnect(activity)
        activity.connection.connect(activity, activity)
    }
}
