/*
 * Undoes a lifecycle observer registration when a Compose DisposableEffect leaves composition or
 * restarts, by removing the stored observer from the owner's lifecycle.
 */
package com.lanvotia.anyaudioguide.ui.trip

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
