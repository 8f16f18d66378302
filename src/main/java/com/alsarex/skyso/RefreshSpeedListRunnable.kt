/*
 * Single shared task that asks UserManager to refresh the speed list.
 */
package com.alsarex.skyso

import com.alsarex.skyso.utils.UserManager

object RefreshSpeedListRunnable : Runnable {
    override fun run() {
        UserManager.getInstance().refreshSpeedList()
    }
}
