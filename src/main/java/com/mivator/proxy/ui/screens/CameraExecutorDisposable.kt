package com.mivator.proxy.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

/** Disposable that shuts down the camera executor. */
internal class CameraExecutorDisposable(
    private val executor: ExecutorService,
) : DisposableEffectResult {
    override fun dispose() {
        // shutdown lets already-submitted tasks finish but rejects new ones.
        executor.shutdown()
    }
}
