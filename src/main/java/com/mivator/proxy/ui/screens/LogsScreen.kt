/*
 * Shows a log viewer. It collects the view model's log list as state, filters it by the chosen
 * level and draws each entry as a card with a colored level badge, a time and a tag. Filtering
 * runs in a remembered block keyed on the log list and the level, and the list scrolls to its last
 * item whenever the filtered count changes. Two boolean flags open a shared options dialog. Export
 * picks a day count, asks FileLogger for a file, wraps it in a FileProvider URI and launches a
 * share chooser. Clear passes its day count to FileLogger.clear.
 */
package com.mivator.proxy.ui.screens

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.mivator.proxy.data.FileLogger
import com.mivator.proxy.ui.AppViewModel
import com.mivator.proxy.ui.components.ChipItem
import com.mivator.proxy.ui.components.EmptyHint
import com.mivator.proxy.ui.components.GhostButton
import com.mivator.proxy.ui.theme.Info
import com.mivator.proxy.ui.theme.appBg
import com.mivator.proxy.ui.theme.cardBg
import com.mivator.proxy.ui.theme.danger
import com.mivator.proxy.ui.theme.textSecondary
import com.mivator.proxy.ui.theme.textWeak
import com.mivator.proxy.ui.theme.warning
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 应用运行日志页：按等级筛选、查看、导出与清理。 */
@Composable
fun LogsScreen(vm: AppViewModel) {
    val logs by vm.logs.collectAsState()
    val context = LocalContext.current
    // Level holds "ALL", "I", "W" or "E", set by the chips; any value the filter does not match
    // shows the whole list.
    var level by remember { mutableStateOf("ALL") }
    var showExport by remember { mutableStateOf(false) }
    var showClear by remember { mutableStateOf(false) }

    // Recomputed only when the log list or the level changes. The "I" filter also keeps "D"
    // entries, so debug lines show under the info chip: entries with levels I, D, W give two items
    // for "I".
    val filtered = remember(logs, level) {
        when (level) {
            "W" -> logs.filter { it.level == "W" }
            "E" -> logs.filter { it.level == "E" }
            "I" -> logs.filter { it.level == "I" || it.level == "D" }
            else -> logs
        }
    }

    val listState = rememberLazyListState()
    // Keyed on the filtered size, so it runs again when that count changes and then scrolls to
    // index size - 1, the newest entry. The empty check avoids scrolling to index -1.
    LaunchedEffect(filtered.size) {
        if (filtered.isNotEmpty()) listState.scrollToItem(filtered.size - 1)
    }

    Column(
        modifier = Modifier.fillMaxSize().background(appBg),
        horizontalAlignment = Alignment.Start
    ) {
        // 筛选条 + 操作按钮
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the chips the width left over after the two buttons, so the chips
            // scroll sideways while the buttons stay visible.
            LazyRow(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                item { ChipItem("全部", level == "ALL") { level = "ALL" } }
                item { ChipItem("信息", level == "I") { level = "I" } }
                item { ChipItem("警告", level == "W") { level = "W" } }
                item { ChipItem("错误", level == "E") { level = "E" } }
            }
            GhostButton("导出", { showExport = true }, small = true)
            GhostButton("清理", { showClear = true }, color = danger, small = true)
        }

        // 日志列表
        if (filtered.isEmpty()) {
            EmptyHint("暂无日志")
        } else {
            // weight(1f) gives the list the height above the bottom spacer; listState is the same
            // state the auto-scroll effect above moves.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                items(filtered) { LogLine(it) }
            }
        }
        Spacer(Modifier.height(8.dp))
    }

    if (showExport) {
        // Each option pairs a label with a day count, and the picked count is passed unchanged to
        // exportFile, e.g. 3 for "最近 3 天".
        OptionsDialog(
            title = "导出最近日志",
            options = listOf("今天" to 1, "最近 3 天" to 3, "最近 7 天" to 7, "最近 15 天" to 15),
            onDismiss = { showExport = false },
            onPick = { days ->
                showExport = false
                runCatching {
                    val file = FileLogger.exportFile(days, context)
                    // The authority is the package name plus ".fileprovider", so it has to match a
                    // provider the app declares, or the call throws and the onFailure branch logs
                    // it.
                    val uri = FileProvider.getUriForFile(
                        context, "${context.packageName}.fileprovider", file
                    )
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        // Without this flag the receiving app is not granted read access to the
                        // content URI and cannot open the stream.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    // Any exception from exporting, URI lookup or starting the chooser is caught
                    // by runCatching and logged through FileLogger, so the screen keeps running.
                    context.startActivity(Intent.createChooser(send, "导出日志"))
                }.onFailure { FileLogger.e("Log", "导出日志失败", it) }
            }
        )
    }
    if (showClear) {
        // The full-clear option passes 0 as its day count; how that count is read is up to
        // FileLogger.clear.
        OptionsDialog(
            title = "清理日志",
            options = listOf("清理 7 天前" to 7, "清理 30 天前" to 30, "全部清理" to 0),
            onDismiss = { showClear = false },
            onPick = { days ->
                showClear = false
                FileLogger.clear(days)
            }
        )
    }
}

/** 单行日志。 */
@Composable
private fun LogLine(entry: FileLogger.LogEntry) {
    // The formatted string is remembered per timestamp, so recomposing does not build a new
    // SimpleDateFormat; Date reads entry.time as epoch milliseconds.
    val time = remember(entry.time) {
        SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(Date(entry.time))
    }
    // Any level other than E, W and D, including "I", falls back to the info label and the Info
    // color.
    val (levelName, color) = when (entry.level) {
        "E" -> "错误" to danger
        "W" -> "警告" to warning
        "D" -> "调试" to textSecondary
        else -> "信息" to Info
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(cardBg)
            .padding(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // 等级小徽标
        Box(
            modifier = Modifier.clip(RoundedCornerShape(6.dp))
                .background(color.copy(alpha = 0.12f))
                .padding(horizontal = 6.dp, vertical = 2.dp)
        ) {
            // The badge background uses the same level color at 12% alpha, so text and background
            // stay matched.
            Text(levelName, color = color, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.width(6.dp))
        Column(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(time, color = textWeak, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                Spacer(Modifier.width(6.dp))
                Text(entry.tag, color = textWeak, fontSize = 10.sp, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.height(4.dp))
            Text(entry.msg, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurface, lineHeight = 17.sp)
        }
    }
}

/** 多选项对话框。 */
@Composable
private fun OptionsDialog(
    title: String,
    options: List<Pair<String, Int>>,
    onDismiss: () -> Unit,
    onPick: (Int) -> Unit
) {
    // There is no confirm button: tapping an option calls onPick with its value, and both Cancel
    // and an outside dismiss call onDismiss. Each caller clears its own flag in both callbacks to
    // close the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onDismiss) { Text("取消") } },
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                // Each pair splits into a visible label and the integer handed to onPick.
                options.forEach { (label, value) ->
                    TextButton(onClick = { onPick(value) }, modifier = Modifier.fillMaxWidth()) {
                        Text(label, color = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        },
        containerColor = Color.White
    )
}
