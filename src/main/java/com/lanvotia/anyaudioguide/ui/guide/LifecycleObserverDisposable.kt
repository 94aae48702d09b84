/*
 * Acts as the result of a Compose DisposableEffect, removing the given observer from the owner's
 * lifecycle when the effect is disposed.
 */
package com.lanvotia.anyaudioguide.ui.guide

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {

    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
