package com.mivator.proxy.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.mivator.proxy.ui.AppViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Import a local config file. The file is read as UTF-8 text on the IO
 * dispatcher; an unreadable or blank file, or an error from the import,
 * is shown as guidance.
 */
internal suspend fun importSubscriptionFile(
    vm: AppViewModel,
    context: Context,
    uri: Uri,
    guidance: MutableState<String?>,
) {
    val text = withContext(Dispatchers.IO) {
        runCatching {
            // A null stream and any exception while reading both end up as null text.
            context.contentResolver.openInputStream(uri)?.use {
                // The whole file is read into memory at once.
                String(it.readBytes(), Charsets.UTF_8)
            }
        }.getOrNull()
    }
    // A whitespace-only file is reported like an unreadable one and never reaches importRaw.
    if (text.isNullOrBlank()) {
        guidance.value = "无法读取该文件，请使用纯文本的 .yaml/.yml/.json 配置"
        return
    }
    val error = vm.importRaw(text)
    // On success the guidance is left as it was, not cleared.
    if (error != null) guidance.value = error
}
