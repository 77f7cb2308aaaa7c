/*
 * Holds one process-wide string; volatile, so every thread sees the latest write.
 */
package com.mivator.proxy.ui.components

/**
 * 进程内剪贴板缓存，保存应用最近一次写入剪贴板的文本。
 */
internal object ClipboardCache {
    @Volatile
    var text: String = ""
}
