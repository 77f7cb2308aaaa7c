/*
 * Sends every log line to Logcat, to a per-day text file under the app's files directory, and to
 * an in-memory deque capped at 2000 entries whose snapshot is published through a state flow. init
 * must run first, because the directory is a lateinit property. A shared lock serializes timestamp
 * formatting and file appends, while the concurrent deque is updated outside it. The other methods
 * work on the same directory: prune and clear delete files whose name date is older than a cutoff,
 * and readRecent and exportFile join the newest files into one text.
 */
package com.mivator.proxy.data

import android.content.Context
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedDeque
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 轻量日志中心：文件落盘 + 内存环形队列。
 * 每天一个文件（log-yyyy-MM-dd.txt），保留天数可调。
 * 所有日志同时进 Logcat。
 */
object FileLogger {

    /**
     * Set by init. Reading it before init throws UninitializedPropertyAccessException. In log that
     * is swallowed by the catch around the append, and prune catches it too, but listLogFiles,
     * readRecent, exportFile and clear do not.
     */
    private lateinit var logDir: File
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    private val timeFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA)
    private val lock = Any()
    private const val MAX_RING = 2000
    private val ring = ConcurrentLinkedDeque<LogEntry>()

    /**
     * Each log call replaces the value with a new list copied from the ring, so collectors get a
     * snapshot rather than the live deque.
     */
    val entries = MutableStateFlow<List<LogEntry>>(emptyList())

    fun init(context: Context) {
        logDir = File(context.filesDir, "logs").apply { mkdirs() }
    }

    /**
     * The middle of the name is the day in yyyy-MM-dd form, and prune and clear parse it back with
     * the same formatter to decide whether to delete the file.
     */
    private fun fileFor(date: Date): File = File(logDir, "log-${dateFmt.format(date)}.txt")

    fun log(level: String, tag: String, msg: String, tr: Throwable? = null) {
        val line = buildString {
            append(msg)
            if (tr != null) {
                val sw = StringWriter()
                tr.printStackTrace(PrintWriter(sw))
                append('\n').append(sw.toString())
            }
        }
        // One Date stamps the file line, picks the day's file and becomes the ring entry's time,
        // so all three agree even at midnight.
        val date = Date()
        // SimpleDateFormat is not thread-safe, so the timestamp is formatted under the lock.
        val text = "${synchronized(lock) { timeFmt.format(date) }} [$level] [$tag] $line"
        val sysLevel = when (level) {
            "E" -> Log.ERROR
            "W" -> Log.WARN
            "D" -> Log.DEBUG
            "V" -> Log.VERBOSE
            else -> Log.INFO
        }
        // Logcat gets only the message and any stack trace, without the timestamp and level prefix
        // that the file line carries.
        Log.println(sysLevel, "MivaTor/$tag", line)

        // The file append is serialized too. Logcat and the ring run outside the lock.
        synchronized(lock) {
            try {
                // Each call opens, appends and closes the file. A write failure loses this line
                // from the file only, since Logcat already has it and the ring comes next.
                fileFor(date).appendText(text + "\n")
            } catch (_: Exception) {
                // 落盘失败不影响主流程
            }
        }
        ring.addLast(LogEntry(date.time, level, tag, line))
        // Drops entries from the oldest end until at most MAX_RING remain.
        while (ring.size > MAX_RING) ring.pollFirst()
        entries.value = ring.toList()
    }

    fun d(tag: String, msg: String) = log("D", tag, msg)
    fun i(tag: String, msg: String) = log("I", tag, msg)
    fun w(tag: String, msg: String, tr: Throwable? = null) = log("W", tag, msg, tr)
    fun e(tag: String, msg: String, tr: Throwable? = null) = log("E", tag, msg, tr)

    /** 清理早于保留天数的日志 */
    fun prune(retentionDays: Int) {
        try {
            // retentionDays below 1 is treated as 1. For example, 7 days gives a cutoff of now
            // minus 604,800,000 ms, and a file whose name date, at local midnight, is earlier than
            // that is deleted.
            val cutoff = System.currentTimeMillis() - retentionDays.coerceAtLeast(1) * 86400_000L
            logDir.listFiles()?.forEach { f ->
                val d = f.name.removePrefix("log-").removeSuffix(".txt")
                // A name that does not parse as a date makes parse throw, runCatching turns that
                // into null, and the file is skipped rather than deleted.
                val ts = runCatching { dateFmt.parse(d)?.time }.getOrNull() ?: return@forEach
                if (ts < cutoff) f.delete()
            }
        } catch (e: Exception) {
            // The failure is reported through w, so it also lands in Logcat, the file and the
            // ring.
            w("Logger", "清理日志失败", e)
        }
    }

    /**
     * Sorting names in descending order gives newest first, because the zero-padded yyyy-MM-dd
     * part sorts by date. A null listing gives an empty list.
     */
    fun listLogFiles(): List<File> =
        logDir.listFiles()?.filter { it.name.endsWith(".txt") }?.sortedByDescending { it.name } ?: emptyList()

    /** 读取最近 days 天的日志文本 */
    fun readRecent(days: Int): String {
        // Counts files, not calendar days, so a day with no file is skipped and days 3 may reach
        // further back. days below 1 counts as 1, and reversed restores oldest-first reading
        // order.
        val files = listLogFiles().take(days.coerceAtLeast(1)).reversed()
        val sb = StringBuilder()
        for (f in files) {
            sb.append("========== ${f.name} ==========").append('\n')
            sb.append(f.readText()).append('\n')
        }
        // Each file adds a header line, so the text is blank only when there are no files, and
        // then the placeholder is returned.
        return sb.toString().ifBlank { "暂无日志" }
    }

    /** 导出最近 days 天日志到一个可分享的文件 */
    fun exportFile(days: Int, context: Context): File {
        val out = File(context.cacheDir, "export").apply { mkdirs() }
        // 清理旧导出
        out.listFiles()?.forEach { it.delete() }
        val label = if (days == 1) "今天" else "最近${days}天"
        val target = File(out, "星云代理日志_${label}_${dateFmt.format(Date())}.txt")
        target.writeText(buildString {
            appendLine("星云代理 日志导出（$label）")
            appendLine("导出时间：${timeFmt.format(Date())}")
            appendLine()
            append(readRecent(days))
        })
        return target
    }

    /** 清除早于 days 天的日志文件（days<=0 为全部清除，含内存队列） */
    fun clear(days: Int) {
        // A non-positive days wipes every file and also empties the ring and the flow. A positive
        // days deletes files only and leaves in-memory entries alone.
        if (days <= 0) {
            logDir.listFiles()?.forEach { it.delete() }
            ring.clear()
            entries.value = emptyList()
            return
        }
        // days is not clamped here because the non-positive case has already returned. Int times
        // Long is computed in Long, so days 2 gives now minus 172,800,000 ms without overflow.
        val cutoff = System.currentTimeMillis() - days * 86400_000L
        logDir.listFiles()?.forEach { f ->
            val d = f.name.removePrefix("log-").removeSuffix(".txt")
            val ts = runCatching { dateFmt.parse(d)?.time }.getOrNull() ?: return@forEach
            if (ts < cutoff) f.delete()
        }
    }

    /**
     * time is epoch milliseconds taken from the same Date used for the file timestamp.
     */
    data class LogEntry(val time: Long, val level: String, val tag: String, val msg: String)
}
