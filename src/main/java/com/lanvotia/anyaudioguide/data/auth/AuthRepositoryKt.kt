package com.lanvotia.anyaudioguide.data.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** DataStore preferences delegate for the `server_auth` store. */
internal val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(name = "server_auth")
