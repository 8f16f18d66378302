/*
 * Relays UserManager speed, notice and mode callbacks to MainNewActivity. A mode change records
 * the choice on the activity and relabels the mode text view. If the tunnel is connected, it also
 * stops the service and schedules a reconnect to the current node 200 ms later.
 */
package com.alsarex.skyso

import android.os.Handler
import android.widget.TextView
import com.alsarex.skyso.bg.BaseService
import com.alsarex.skyso.utils.UserManager.SpeedChangeInterface
import org.json.JSONObject

class MainNewSpeedChangeListener(val activity: MainNewActivity) : SpeedChangeInterface {
    override fun speedChange(obj: JSONObject?) {
        activity.speedChange()
    }

    override fun globalNoticeChange(obj: JSONObject?) {
        activity.refreshNoticeTip()
    }

    override fun modelChange(isGlobal: Boolean) {
        activity.isSelectGlobalModel = isGlobal
        if (isGlobal) {
            val speedTv = activity.findViewById<TextView>(R.id.main_model_name)
            speedTv.text = "全局模式"
            // Only a live connection is restarted; otherwise just the label and the activity flag
            // change.
            if (activity.state === BaseService.State.Connected) {
                Core.stopService()
                Handler().postDelayed(ModelChangeGlobalReconnectRunnable(this), 200)
            }
        } else {
            val speedTv = activity.findViewById<TextView>(R.id.main_model_name)
            speedTv.text = "智能模式"
            if (activity.state === BaseService.State.Connected) {
                Core.stopService()
                Handler().postDelayed(ModelChangeSmartReconnectRunnable(this), 200)
            }
        }
    }
}
