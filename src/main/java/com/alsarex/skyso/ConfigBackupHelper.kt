/*
 * Backs up profile.db and config.db under one key, using paths relative to the files directory.
 */
package com.alsarex.skyso

import android.app.backup.BackupAgentHelper
import android.app.backup.FileBackupHelper

class ConfigBackupHelper : BackupAgentHelper() {
    override fun onCreate() {
        val files = FileBackupHelper(this, "../databases/profile.db",
                "../databases/config.db")
        addHelper("com.alsarex.skyso.database.profile", files)
    }
}
