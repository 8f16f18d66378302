/*
 * Stores profiles in a single SQLite table in profile.db. Every call opens its own helper and
 * closes it when done, so no connection is held between calls. values and read map Profile fields
 * to and from columns of the same names; createProfile writes the new row id back into the Profile
 * passed in.
 */
package com.alsarex.skyso.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.alsarex.skyso.Core

/**
 * Profiles in SQLite profile.db (one of the two files ConfigBackupHelper backs up).
 */
object ProfileManager {
    /**
     * Schema version 1 with an empty onUpgrade: a version bump would leave the table unchanged.
     */
    private class Helper : SQLiteOpenHelper(Core.app, "profile.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) = db.execSQL("CREATE TABLE profile (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT, host TEXT, remotePort INTEGER, password TEXT, method TEXT, route TEXT, remoteDns TEXT, " +
                "udpdns INTEGER, userinfo TEXT)")
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) { }
    }

    private fun values(profile: Profile) = ContentValues().apply {
        put("name", profile.name)
        put("host", profile.host)
        put("remotePort", profile.remotePort)
        put("password", profile.password)
        put("method", profile.method)
        put("route", profile.route)
        put("remoteDns", profile.remoteDns)
        // SQLite has no boolean type; the value is stored as an integer, read back by read.
        put("udpdns", profile.udpdns)
        put("userinfo", profile.userinfo)
    }

    /** Inserts the profile; its id becomes the new row's id. */
    fun createProfile(profile: Profile) {
        // insertOrThrow throws on a failed insert instead of returning -1, so id is only ever a
        // real row id.
        Helper().use { profile.id = it.writableDatabase.insertOrThrow("profile", null, values(profile)) }
    }

    fun updateProfile(profile: Profile) {
        Helper().use { it.writableDatabase.update("profile", values(profile), "id = ?", arrayOf(profile.id.toString())) }
    }

    fun getProfile(id: Long): Profile? = Helper().use { helper ->
        helper.readableDatabase.query("profile", null, "id = ?", arrayOf(id.toString()), null, null, null).use {
            // The id is the primary key, so at most one row matches; none gives null.
            if (it.moveToFirst()) read(it) else null
        }
    }

    private fun read(c: Cursor) = Profile().apply {
        id = c.getLong(c.getColumnIndexOrThrow("id"))
        name = c.getString(c.getColumnIndexOrThrow("name"))
        host = c.getString(c.getColumnIndexOrThrow("host"))
        remotePort = c.getInt(c.getColumnIndexOrThrow("remotePort"))
        password = c.getString(c.getColumnIndexOrThrow("password"))
        method = c.getString(c.getColumnIndexOrThrow("method"))
        route = c.getString(c.getColumnIndexOrThrow("route"))
        remoteDns = c.getString(c.getColumnIndexOrThrow("remoteDns"))
        // Any nonzero value reads as true.
        udpdns = c.getInt(c.getColumnIndexOrThrow("udpdns")) != 0
        userinfo = c.getString(c.getColumnIndexOrThrow("userinfo"))
    }
}
