/*
 * Sets up process-wide state when the application starts. It stores the application context,
 * initialises the utility, Core, Mob and key-value store libraries and the request singleton, then
 * scans installed packages to set two flags on the user singleton. Later configuration changes
 * refresh the notification channels through Core.
 */
package com.alsarex.skyso

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.res.Configuration

import androidx.appcompat.app.AppCompatDelegate

import com.blankj.utilcode.util.Utils
import com.mob.MobSDK
import com.tencent.mmkv.MMKV
import com.alsarex.skyso.utils.AppRequest
import com.alsarex.skyso.utils.UserManager

class App : Application() {

    companion object {
        /**
         * Stays null until onCreate assigns it, and only this class can assign it.
         */
        var myApplication: Context? = null
            private set
    }

    override fun onCreate() {
        super.onCreate()
        myApplication = applicationContext
        Utils.init(this)
        Core.init(this, MainNewActivity::class)
        MobSDK.init(this)
        MMKV.initialize(this)
        AppRequest.getInstance()

        // 向前兼容 VectorDrawable & AnimatedVectorDrawable
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        checkInstall(this)
    }

    /**
     * Only ever sets the flags to true, so an absent package leaves any earlier value as it was.
     * The first check ignores case for both package names, while the second matches case exactly.
     */
    fun checkInstall(context: Context) {
        val pm = context.packageManager
        // Flags of 0 ask for basic package info only; the list is null-checked before the loop.
        val packages: List<PackageInfo>? = pm.getInstalledPackages(0)

        if (packages != null) {
            for (packageInfo in packages) {
                val packageName: String = packageInfo.packageName
                if (packageName.equals("com.tencent.qqlite", ignoreCase = true) || packageName.equals("com.tencent.mobileqq", ignoreCase = true)) {
                    UserManager.getInstance().isInstallQQ = true
                }
                if (packageName.equals("com.tencent.mm")) {
                    UserManager.getInstance().isInstallWX = true
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Core.updateNotificationChannels()
    }
}
