package com.lanvotia.anyaudioguide.data.local

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the negation of each incoming value to [downstream].
 */
class InvertedBooleanCollector(private val downstream: FlowCollector<Boolean>) :
  FlowCollector<Boolean> {
  /**
   * Suspends until downstream accepts, so nothing is buffered or reordered.
   */
  override suspend fun emit(value: Boolean) = downstream.emit(!value)
}
