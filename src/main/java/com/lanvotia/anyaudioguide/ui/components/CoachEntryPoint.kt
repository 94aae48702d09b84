/*
 * Lets code outside Hilt injection fetch the singleton-scoped AppSettingsRepository from the
 * application-level component.
 */
package com.lanvotia.anyaudioguide.ui.components

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Hilt entry point exposing [AppSettingsRepository]. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface CoachEntryPoint {
    fun appSettingsRepository(): AppSettingsRepository
}
