/*
 * Runs the album import: it flags busy while the picked image is decoded on the IO dispatcher,
 * then either hands non-blank text to handleScanned or writes a fixed message to importErr.
 */
package com.mivator.proxy.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.mivator.proxy.ui.AppViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Album-pick handler: decodes the image on the IO dispatcher, then handles the text. */
internal suspend fun handleAlbumPick(
    busy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    importErr: MutableState<String>,
    model: AppViewModel,
    onClose: () -> Unit,
    resetKey: MutableIntState,
) {
    busy.value = true
    val text = withContext(Dispatchers.IO) { decodeAlbumQr(context, uri) }
    // busy is cleared before handleScanned runs, because that call receives busy too and may set
    // it again.
    busy.value = false
    // A null result (decodeAlbumQr returns null on any failure) and blank text both take the error
    // branch.
    if (text != null && text.isNotBlank()) {
        handleScanned(model, onClose, busy, importErr, resetKey, text)
    } else {
        importErr.value = "没有在这张图片中识别到二维码"
    }
}
