package com.lanvotia.anyaudioguide.data.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Declared once at top level, because a second DataStore on the same file name fails.
 */
private val Context.acquisitionDataStore: DataStore<Preferences> by preferencesDataStore(name = "acquisition_attribution")
