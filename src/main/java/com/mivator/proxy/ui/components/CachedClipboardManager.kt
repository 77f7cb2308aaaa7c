/*
 * Wraps another ClipboardManager: writes go to the wrapped manager and are also recorded in
 * ClipboardCache. Reads never consult the wrapped manager. An empty result from getClipboardText
 * counts as no content.
 */
package com.mivator.proxy.ui.components

import android.content.ClipData
import android.content.Context
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

/**
 * 剪贴板代理：写入时交给 [fallback] 并同步更新 [ClipboardCache]；
 * 读取（文本 / 是否有内容 / ClipEntry）统一经 getClipboardText。
 */
internal class CachedClipboardManager(
    private val context: Context,
    private val fallback: ClipboardManager,
) : ClipboardManager {

    override fun setText(annotatedString: AnnotatedString) {
        fallback.setText(annotatedString)
        // Runs after the wrapped write, so the cache is not updated if fallback.setText throws.
        ClipboardCache.text = annotatedString.text
    }

    override fun getText(): AnnotatedString = AnnotatedString(
        getClipboardText(context)
    )

    override fun hasText(): Boolean =
        getClipboardText(context).isNotEmpty()

    /**
     * Empty text yields null rather than an empty ClipEntry, so getClip agrees with hasText.
     */
    override fun getClip(): ClipEntry? =
        getClipboardText(context)
            .takeIf { it.isNotEmpty() }
            ?.let { ClipEntry(ClipData.newPlainText("clipboard", it)) }
}
