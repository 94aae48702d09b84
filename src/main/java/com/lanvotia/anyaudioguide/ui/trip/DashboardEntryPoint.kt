/*
 * Declares a Hilt entry point installed in the singleton component. Code that cannot take
 * constructor injection can use it to fetch the trip and destination repositories, sync, graphics,
 * location tracking and auth.
 */
package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.remote.DestinationsRepository
import com.lanvotia.anyaudioguide.data.remote.GraphicsRepository
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.location.LocationTracker
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Hilt entry point exposing app singletons to the trip screens. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface DashboardEntryPoint {
    /**
     * Each accessor returns the singleton component's binding, so repeated calls give the same
     * instance only when that binding is singleton-scoped.
     */
    fun tripRepository(): TripRepository
    fun destinationsRepository(): DestinationsRepository
    fun tripSync(): TripSync
    fun graphicsRepository(): GraphicsRepository
    fun locationTracker(): LocationTracker
    fun authRepository(): AuthRepository
}
