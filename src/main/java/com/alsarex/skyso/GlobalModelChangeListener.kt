/*
 * Applies a confirmed global-mode change. It stores isChecked in UserManager and marks the saved
 * setting "on". If the service is connected, it stops it and posts a reconnect 200 ms later
 * through GlobalModelChangeRunnable. In every case it sets isSelectGlobalModel on the activity.
 */
package com.alsarex.skyso

import android.content.DialogInterface
import android.os.Handler
import com.alsarex.skyso.bg.BaseService
import com.alsarex.skyso.utils.UserManager

class GlobalModelChangeListener(activity:MainActivity,isChecked:Boolean): DialogInterface.OnClickListener {
    /**
     * Public so that GlobalModelChangeRunnable can reach the activity.
     */
    public var activity:MainActivity = activity

    private var isChecked = isChecked

    override fun onClick(p0: DialogInterface?, p1: Int) {
        UserManager.getInstance().globalModel = isChecked
        UserManager.getInstance().preferences.globalModel = "on"
        if (activity.state == BaseService.State.Connected) {
            //断开连接
            Core.stopService()
            //重新连接当前节点
            Handler().postDelayed(GlobalModelChangeRunnable(this), 200)
        }
        activity.isSelectGlobalModel = true
    }

}
