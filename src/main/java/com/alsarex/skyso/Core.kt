/*
 * Holds the process-wide handles every other part uses: the Application, the activity the service
 * notification opens, and which tunnel service and profile are current. init must run before
 * anything reads app or configureClass, because both are lateinit and throw until set. The start,
 * reload and stop helpers talk to the tunnel service only through an Intent or a
 * package-restricted broadcast; BaseService's receiver turns the broadcasts into stopRunner calls.
 */
package com.alsarex.skyso

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build

import androidx.core.content.ContextCompat
import androidx.core.os.UserManagerCompat

import com.alsarex.skyso.bg.BaseService
import com.alsarex.skyso.bg.ProxyService
import com.alsarex.skyso.bg.VpnService
import com.alsarex.skyso.database.Profile
import com.alsarex.skyso.database.ProfileManager
import com.alsarex.skyso.preference.DataStore
import com.alsarex.skyso.utils.DirectBoot

import kotlin.reflect.KClass

object Core {
    lateinit var app: Application
    /** The activity that the running service's notification opens. */
    lateinit var configureClass: KClass<out Any>

    /** The current profile; while the user is still locked (direct boot), its device-protected copy. */
    val currentProfile: Pair<Profile, Profile?>?
        get() = (if (UserManagerCompat.isUserUnlocked(app)) ProfileManager.getProfile(DataStore.profileId)
                else DirectBoot.getDeviceProfile())?.let { Pair(it, null) }

    /** The service of the current mode. */
    val serviceClass get() = if (DataStore.serviceMode == "proxy") ProxyService::class.java else VpnService::class.java

    /**
     * Sets both lateinit fields and creates the notification channel before any service can post
     * its notification.
     */
    fun init(app: Application, configureClass: KClass<out Any>) {
        this.app = app
        this.configureClass = configureClass
        updateNotificationChannels()
    }

    fun updateNotificationChannels() {
        // The channel id "service" is the one BaseService.onStartCommand builds its foreground
        // notification on; before API 26 there are no channels, so nothing is done.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ContextCompat.getSystemService(app, NotificationManager::class.java)!!
                .createNotificationChannel(NotificationChannel("service", app.getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_LOW))
    }

    fun switchProfile(id: Long) {
        DataStore.profileId = id
    }

    fun startService() = ContextCompat.startForegroundService(app, Intent(app, serviceClass))
    /**
     * RELOAD stops the tunnel with restart set, so it starts again with the current mode and
     * profile.
     */
    fun reloadService() = app.sendBroadcast(Intent(BaseService.Action.RELOAD).setPackage(app.packageName))
    fun stopService() = app.sendBroadcast(Intent(BaseService.Action.CLOSE).setPackage(app.packageName))
}
