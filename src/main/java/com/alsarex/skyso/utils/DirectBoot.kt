package com.alsarex.skyso.utils

import android.os.Build

import com.alsarex.skyso.Core
import com.alsarex.skyso.database.Profile
import com.alsarex.skyso.database.ProfileManager
import com.alsarex.skyso.preference.DataStore

import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * A copy of the current profile in device-protected storage, which is readable before the user
 * unlocks the device (a service started at locked boot connects with it).
 */
object DirectBoot {
    private val file get() = File((if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Core.app.createDeviceProtectedStorageContext()
            else Core.app).noBackupFilesDir, "directBootProfile")

    fun getDeviceProfile(): Profile? = if (file.exists()) ObjectInputStream(file.inputStream()).use { it.readObject() as Profile } else null

    /** Rewrites the copy from the current profile, or removes it when there is none. */
    fun update() {
        val profile = ProfileManager.getProfile(DataStore.profileId)
        if (profile == null) file.delete() else ObjectOutputStream(file.outputStream()).use { it.writeObject(profile) }
    }
}
