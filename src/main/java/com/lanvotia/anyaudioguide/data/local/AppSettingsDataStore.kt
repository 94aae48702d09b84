package com.lanvotia.anyaudioguide.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** DataStore preferences delegate for the app settings store that [AppSettingsRepository] reads and edits. */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "app_settings")
