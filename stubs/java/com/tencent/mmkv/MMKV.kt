// Small working replacement of MMKV (served, but its native library cannot load here): a key-value
// store backed by SharedPreferences (file "mmkv_default"), with the members the app calls.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {
    fun encode(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).commit()

    companion object {
        private lateinit var context: Context

        @JvmStatic
        fun initialize(context: Context) {
            this.context = context.applicationContext
        }

        @JvmStatic
        fun defaultMMKV() = MMKV(context.getSharedPreferences("mmkv_default", Context.MODE_PRIVATE))
    }
}
