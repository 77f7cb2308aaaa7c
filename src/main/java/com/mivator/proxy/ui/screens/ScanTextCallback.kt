/*
 * Implements (String) -> Unit so each scanned text starts its own coroutine in the given scope,
 * passing the held model, close action and UI state to handleScannedText.
 */
package com.mivator.proxy.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.mivator.proxy.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Camera-scan callback bridging to the coroutine helper. */
internal class ScanTextCallback(
    private val scope: CoroutineScope,
    private val model: AppViewModel,
    private val onClose: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val importErr: MutableState<String>,
    private val resetKey: MutableIntState,
) : (String) -> Unit {

    override fun invoke(text: String) {
        // Calls are not deduplicated: the same text delivered twice launches two separate
        // handlers.
        scope.launch { handleScannedText(model, onClose, busy, importErr, resetKey, text) }
    }
}
