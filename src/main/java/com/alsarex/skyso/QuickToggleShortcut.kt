/*
 * Serves two roles. When launched with ACTION_CREATE_SHORTCUT, it returns a launcher shortcut that
 * reopens itself. Otherwise it binds to the service and toggles it once in onServiceConnected,
 * then finishes. onDestroy always unbinds.
 */
package com.alsarex.skyso

import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Build
import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import com.alsarex.skyso.aidl.IShadowsocksService
import com.alsarex.skyso.aidl.ShadowsocksConnection
import com.alsarex.skyso.bg.BaseService

class QuickToggleShortcut : Activity(), ShadowsocksConnection.Callback {
    private val connection = ShadowsocksConnection()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.action == Intent.ACTION_CREATE_SHORTCUT) {
            // The id "toggle" must match the one passed to reportShortcutUsed below.
            val info = ShortcutInfoCompat.Builder(this, "toggle")

                    .setIntent(Intent(this, QuickToggleShortcut::class.java).setAction(Intent.ACTION_MAIN))
                    .setIcon(IconCompat.createWithResource(this, R.drawable.ic_qu_shadowsocks_launcher))
                    .setShortLabel(getString(R.string.quick_toggle))
                    .build()
            setResult(RESULT_OK, ShortcutManagerCompat.createShortcutResultIntent(this, info))
            finish()
        } else {
            connection.connect(this, this)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                // reportShortcutUsed exists only on API 25 and later, hence the version check.
                ContextCompat.getSystemService(this, ShortcutManager::class.java)!!.reportShortcutUsed("toggle")
            }
        }
    }

    override fun onServiceConnected(service: IShadowsocksService) {
        // The service reports its state as an ordinal index into BaseService.State. A stoppable
        // state stops the service, Stopped starts it, and any other state leaves it unchanged.
        val state = BaseService.State.values()[service.state]
        if (state.canStop) Core.stopService() else if (state == BaseService.State.Stopped) Core.startService()
        finish()
    }

    override fun onDestroy() {
        connection.disconnect(this)
        super.onDestroy()
    }

    /**
     * Left empty because the activity finishes after its first connection.
     */
    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) { }
}
