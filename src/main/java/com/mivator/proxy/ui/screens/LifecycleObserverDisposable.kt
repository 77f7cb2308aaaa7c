/*
 * A Compose DisposableEffect result that detaches a lifecycle event observer from its owner when
 * the effect is disposed, so the observer stops receiving events.
 */
package com.mivator.proxy.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Disposable that removes the lifecycle observer. */
internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
