/*
 * Drops and re-establishes the activity's service connection, disconnecting first and then
 * connecting.
 */
package com.alsarex.skyso

internal class ShadowsocksReconnectRunnable(private val activity: MainNewActivity) : Runnable {
    override fun run() {
        activity.connection.disconnect(activity)
        activity.connection.connect(activity, activity)
    }
}
