/*
 * Declares the preferences DataStore named install_signals, exposed as a Context extension, that
 * keeps the install id.
 */
@file:JvmName("CreateSignalsStoreKt")

package com.lanvotia.anyaudioguide.data.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.installIdStore: DataStore<Preferences> by preferencesDataStore(name = "install_signals")
