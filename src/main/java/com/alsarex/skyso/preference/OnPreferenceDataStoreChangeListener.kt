/*
 * Callback that ConfigStore calls with a key after writing it.
 */
package com.alsarex.skyso.preference

import androidx.preference.PreferenceDataStore

interface OnPreferenceDataStoreChangeListener {
    fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String)
}
