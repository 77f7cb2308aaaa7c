package com.mivator.proxy.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.mivator.proxy.ui.AppViewModel

/** Shared scan handler used by both the live camera path and the album path. */
internal suspend fun handleScannedText(
    model: AppViewModel,
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
    importErr: MutableState<String>,
    resetKey: MutableIntState,
    text: String,
) = handleScanned(model, onClose, busy, importErr, resetKey, text)
