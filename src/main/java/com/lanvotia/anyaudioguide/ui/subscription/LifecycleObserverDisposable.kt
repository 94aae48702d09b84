/*
 * Lets a Compose DisposableEffect return a lifecycle observer registration, so that the observer
 * is detached when the effect leaves composition.
 */
package com.lanvotia.anyaudioguide.ui.subscription

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Removes [observer] from [lifecycle] when disposed. */
class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer stays registered until this runs.
        lifecycle.removeObserver(observer)
    }
}
