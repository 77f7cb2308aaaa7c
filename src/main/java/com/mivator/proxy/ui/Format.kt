/*
 * Turns byte counts, transfer rates and timestamps into short display strings, scaling rates by
 * 1024 per unit and timestamps into Chinese relative ages.
 */
package com.mivator.proxy.ui

import com.mivator.proxy.data.SubInfo

// ---- formatting helpers ----
fun fmtBytesLong(n: Long): String = SubInfo.fmtBytes(n.toDouble())

/** Format bytes-per-second into a human-readable string. */
fun fmtRate(bytesPerSec: Long): String {
    if (bytesPerSec <= 0) return "0 B/s"
    val d = bytesPerSec.toDouble()
    return when {
        d < 1024 -> "${d.toInt()} B/s"
        d < 1024 * 1024 -> "%.1f KB/s".format(d / 1024)
        d < 1024 * 1024 * 1024 -> "%.2f MB/s".format(d / (1024 * 1024))
        else -> "%.2f GB/s".format(d / (1024 * 1024 * 1024))
    }
}

fun fmtTime(ts: Long): String {
    if (ts <= 0) return "未更新"
    // Whole minutes since ts; 150 minutes gives 2 hours by integer division, and a future ts
    // counts as just now.
    val d = (System.currentTimeMillis() - ts) / 60000
    return if (d < 1) "刚刚" else if (d < 60) "${d} 分钟前" else if (d < 24 * 60) "${d / 60} 小时前" else "${d / 60 / 24} 天前"
}
