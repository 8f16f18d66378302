/*
 * Keeps settings as string key/value rows in config.db, behind a PreferenceDataStore so preference
 * screens can use it directly. Each typed property reads its row on every access and falls back to
 * a default when the row is missing; writes replace the row and then notify the registered
 * listeners. Every get and put opens and closes its own database helper.
 */
package com.alsarex.skyso.preference

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import androidx.preference.PreferenceDataStore

import com.alsarex.skyso.Core

/**
 * Settings, kept as key/value rows in config.db (one of the two files ConfigBackupHelper backs up).
 */
object DataStore {
    val publicStore = ConfigStore()

    /** "vpn" runs the VpnService, "proxy" only the local SOCKS proxy. */
    var serviceMode: String
        get() = publicStore.getString("serviceMode", "vpn")!!
        set(value) = publicStore.putString("serviceMode", value)
    /**
     * 0 means no profile chosen: AUTOINCREMENT ids start at 1, so getProfile(0) finds nothing and
     * Core.currentProfile is null.
     */
    var profileId: Long
        get() = publicStore.getLong("profileId", 0)
        set(value) = publicStore.putLong("profileId", value)
    var directBootAware: Boolean
        get() = publicStore.getBoolean("directBootAware", false)
        set(value) = publicStore.putBoolean("directBootAware", value)
    var persistAcrossReboot: Boolean
        get() = publicStore.getBoolean("persistAcrossReboot", false)
        set(value) = publicStore.putBoolean("persistAcrossReboot", value)
    /** Port of ss-local's SOCKS5 proxy on 127.0.0.1. */
    var portProxy: Int
        get() = publicStore.getInt("portProxy", 1080)
        set(value) = publicStore.putInt("portProxy", value)
    /** URL that StatsBar.testConnection fetches through the tunnel. */
    var connectionTestURL: String
        get() = publicStore.getString("connectionTestURL", "http://www.gstatic.com/generate_204")!!
        set(value) = publicStore.putString("connectionTestURL", value)

    /**
     * Values are stored as strings and converted back on read, so the type a key was written with
     * must match the getter used.
     */
    class ConfigStore : PreferenceDataStore() {
        private val listeners = mutableListOf<OnPreferenceDataStoreChangeListener>()

        private class Helper : SQLiteOpenHelper(Core.app, "config.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) = db.execSQL("CREATE TABLE pairs (key TEXT PRIMARY KEY, value TEXT)")
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) { }
        }

        private fun get(key: String): String? = Helper().use { helper ->
            helper.readableDatabase.query("pairs", arrayOf("value"), "key = ?", arrayOf(key), null, null, null).use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }

        // replace inserts or overwrites the row with that key, since key is the primary key; null
        // is stored as a SQL NULL, which get then treats like a missing row.
        private fun put(key: String, value: String?) {
            Helper().use {
                it.writableDatabase.replace("pairs", null, ContentValues().apply { put("key", key); put("value", value) })
            }
            // Listeners are told after the write is done; iterating a copy lets a listener
            // unregister while being notified.
            listeners.toList().forEach { it.onPreferenceDataStoreChanged(this, key) }
        }

        override fun getString(key: String, defValue: String?) = get(key) ?: defValue
        override fun putString(key: String, value: String?) = put(key, value)
        // Any stored string other than "true" (case ignored) reads as false.
        override fun getBoolean(key: String, defValue: Boolean) = get(key)?.toBoolean() ?: defValue
        override fun putBoolean(key: String, value: Boolean) = put(key, value.toString())
        // toInt and toLong throw NumberFormatException on a row that is not a number.
        override fun getInt(key: String, defValue: Int) = get(key)?.toInt() ?: defValue
        override fun putInt(key: String, value: Int) = put(key, value.toString())
        override fun getLong(key: String, defValue: Long) = get(key)?.toLong() ?: defValue
        override fun putLong(key: String, value: Long) = put(key, value.toString())

        fun registerChangeListener(listener: OnPreferenceDataStoreChangeListener) {
            listeners.add(listener)
        }

        fun unregisterChangeListener(listener: OnPreferenceDataStoreChangeListener) {
            listeners.remove(listener)
        }
    }
}
