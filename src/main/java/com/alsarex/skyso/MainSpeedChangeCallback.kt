/*
 * Routes user manager events to the activity: speedChange and globalNoticeChange trigger refreshes
 * and ignore their JSON payloads, while modelChange does nothing.
 */
package com.alsarex.skyso

import com.alsarex.skyso.utils.UserManager.SpeedChangeInterface

import org.json.JSONObject

class MainSpeedChangeCallback(private val activity: MainActivity) : SpeedChangeInterface {

    override fun speedChange(info: JSONObject?) {
        activity.speedChange()
    }

    override fun globalNoticeChange(info: JSONObject?) {
        activity.refreshNoticeTip()
    }

    override fun modelChange(isGlobal: Boolean) {
    }
}
