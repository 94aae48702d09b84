/*
 * Presents the hands-free external-media setting as a Flow<Boolean>; each collect call subscribes
 * to upstream anew and wraps the caller in the converting collector.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HandsFreePausesExternalMediaFlow(
  private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    upstream.collect(HandsFreePausesExternalMediaCollector(collector))
  }
}
