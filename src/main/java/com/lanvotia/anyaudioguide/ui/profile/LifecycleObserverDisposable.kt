/*
 * Wraps a lifecycle observer as a Compose effect result, so disposing the effect detaches the
 * observer from its lifecycle.
 */
package com.lanvotia.anyaudioguide.ui.profile

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
