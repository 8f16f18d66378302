/*
 * Starts the service at boot when the user has chosen to persist across reboots, and otherwise
 * switches its own component off. The enabled property reads and writes the component state
 * through the package manager. Once it is set to false, the receiver gets no more broadcasts until
 * something sets it back to true.
 */
package com.alsarex.skyso

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.UserManager

import androidx.core.content.ContextCompat

import com.alsarex.skyso.preference.DataStore

class BootReceiver : BroadcastReceiver() {
    companion object {
        private val componentName by lazy { ComponentName(Core.app, BootReceiver::class.java) }
        /**
         * DONT_KILL_APP keeps the running process alive when the component state changes.
         */
        var enabled: Boolean
            get() = Core.app.packageManager.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            set(value) = Core.app.packageManager.setComponentEnabledSetting(componentName,
                    if (value) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (!DataStore.persistAcrossReboot) {
            enabled = false
            return
        }

        // A direct-boot-aware setup starts on the locked-boot broadcast and any other setup waits
        // for the normal one, so each mode starts on one boot broadcast only. Any other action
        // starts the service if direct-boot aware, or on API 24 and up when the user is unlocked
        // or UserManager is unavailable, because null != false is true.
        val shouldStart = when (intent.action) {
            Intent.ACTION_LOCKED_BOOT_COMPLETED -> DataStore.directBootAware
            Intent.ACTION_BOOT_COMPLETED -> !DataStore.directBootAware
            else -> {
                DataStore.directBootAware || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                        ContextCompat.getSystemService(Core.app, UserManager::class.java)?.isUserUnlocked != false
            }
        }

        if (shouldStart) Core.startService()
    }
}
