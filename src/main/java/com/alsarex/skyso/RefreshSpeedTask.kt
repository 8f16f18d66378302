/*
 * Runnable singleton that asks the shared UserManager instance to refresh its speed list each time
 * it runs.
 */
package com.alsarex.skyso

import com.alsarex.skyso.utils.UserManager

internal object RefreshSpeedTask : Runnable {

    override fun run() {
        UserManager.instance.refreshSpeedList()
    }
}
