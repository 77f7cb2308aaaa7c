/*
 * Implements the (Uri?) -> Unit function type, so it can be passed wherever a nullable-Uri
 * callback is expected. Each non-null Uri starts a new coroutine in the given scope that runs
 * handleAlbumPick with the held UI state.
 */
package com.mivator.proxy.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.mivator.proxy.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Album-pick callback bridging to the coroutine helper. */
internal class AlbumPickCallback(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val context: Context,
    private val importErr: MutableState<String>,
    private val model: AppViewModel,
    private val onClose: () -> Unit,
    private val resetKey: MutableIntState,
) : (Uri?) -> Unit {

    override fun invoke(uri: Uri?) {
        // A null Uri returns at once, leaving busy and importErr untouched and launching nothing.
        if (uri == null) return
        scope.launch {
            handleAlbumPick(busy, context, uri, importErr, model, onClose, resetKey)
        }
    }
}
