/*
 * Shows the launch layout for one second, then opens RootActivity when UserManager has no local
 * user or MainNewActivity otherwise. It finishes itself so Back does not return to it.
 */
package com.alsarex.skyso

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.alsarex.skyso.utils.StatusBarUtils
import com.alsarex.skyso.utils.UserManager

class LaunchActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        StatusBarUtils.setStatusBarLightMode(this)

        setContentView(R.layout.layout_launchscreen)

        Handler().postDelayed({ ensureLogin()}, 1000)
    }

    fun ensureLogin() {
        if (UserManager.getInstance().localUser == null) {
            startActivity(Intent(this, RootActivity::class.java))
        } else {
            startActivity(Intent(this, MainNewActivity::class.java))
        }
        finish()
    }
}
