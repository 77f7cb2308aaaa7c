/*
 * Renders the settings screen: the connection, subscription and log-retention controls write
 * through the view model, and the update card and dialog follow the update manager's shared state
 * flow. Every switch or chip hands a lambda to the view model, and the screen redraws from the
 * collected data. The current update phase picks the card's subtitle, the button label, whether
 * the button is enabled, and which dialog actions run. A failed install shows up as a hint string
 * that is kept locally and passed into the dialog.
 */
package com.mivator.proxy.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.mivator.proxy.data.UpdateManager
import com.mivator.proxy.ui.AppViewModel
import com.mivator.proxy.ui.components.ChipItem
import com.mivator.proxy.ui.components.LabelSwitch
import com.mivator.proxy.ui.components.PrimaryButton
import com.mivator.proxy.ui.components.SectionCard
import com.mivator.proxy.ui.theme.appBg
import com.mivator.proxy.ui.theme.dividerColor
import com.mivator.proxy.ui.theme.textWeak

/**
 * Screen entry point; reads settings from the view model's data flow and update progress from the
 * update manager, and keeps the dialog visibility and install hint as local remembered state.
 */
@Composable
fun SettingsScreen(vm: AppViewModel) {
    val data by vm.data.collectAsState()
    // Taken fresh on each recomposition, so switches and chips always show the latest settings the
    // flow emitted.
    val s = data.settings
    val ctx = LocalContext.current

    // 在线更新状态
    val upd by UpdateManager.state.collectAsState()
    // The dialog flag and hint live only in this composition, so they reset when the screen leaves
    // composition.
    var showUpdate by remember { mutableStateOf(false) }
    var installHint by remember { mutableStateOf("") }

    // 进入设置页时若尚未检查过则检查一次
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so recompositions do not rerun it; the phase is read once
        // at entry, so a screen opened during or after a check starts nothing new.
        if (upd.phase == UpdateManager.Phase.IDLE) UpdateManager.check(ctx)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(appBg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        SectionCard {
            Text("连接", color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            HorizontalDivider(color = dividerColor)
            // The lambda receives the settings object and only sets one field; how that change is
            // stored is up to the view model.
            LabelSwitch("开机后自动连接", "手机重启并解锁后自动建立代理（需已授权 VPN）", s.autoConnect) { v ->
                vm.updateSettings { it.autoConnect = v }
            }
            HorizontalDivider(color = dividerColor)
            LabelSwitch("启用 IPv6", "在隧道中分配 IPv6 地址并优先 IPv4 解析", s.ipv6) { v ->
                vm.updateSettings { it.ipv6 = v }
            }
        }
        SectionCard {
            Text("订阅", color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            HorizontalDivider(color = dividerColor)
            LabelSwitch("订阅自动更新", "按每个机场的更新间隔自动刷新节点与套餐信息", s.autoUpdateSub) { v ->
                vm.updateSettings { it.autoUpdateSub = v }
            }
        }
        SectionCard {
            Text("日志保留", color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text("超过保留天数的日志会在启动时自动清理", color = textWeak, fontSize = 12.sp)
            Spacer(Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A chip is selected only when the stored day count equals its value, so a stored
                // value such as 10 leaves every chip unselected.
                listOf(3, 7, 15, 30).forEach { d ->
                    ChipItem("$d 天", s.logRetentionDays == d) { vm.setLogRetention(d) }
                }
            }
        }

        // —— 在线更新 ——
        SectionCard {
            Text("软件更新", color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            // The subtitle and the button label below come from the same three state fields, so a
            // new phase needs a case in both helpers.
            Text(updateSubtitle(upd.phase, upd.latestVersion, upd.message), color = textWeak, fontSize = 12.sp)
            Spacer(Modifier.height(12.dp))
            val btnText = updateButtonText(upd.phase, upd.latestVersion, upd.progress)
            // Every click clears the old install hint and opens the dialog; only IDLE, UP_TO_DATE
            // and ERROR also start a new check.
            PrimaryButton(
                btnText,
                { 
                    when (upd.phase) {
                        UpdateManager.Phase.AVAILABLE,
                        UpdateManager.Phase.DOWNLOADING,
                        UpdateManager.Phase.READY,
                        UpdateManager.Phase.CHECKING -> { installHint=""; showUpdate = true }
                        else -> { installHint=""; showUpdate = true; UpdateManager.check(ctx) }
                    }
                },
                Modifier.fillMaxWidth(),
                upd.phase != UpdateManager.Phase.CHECKING && upd.phase != UpdateManager.Phase.DOWNLOADING
            )
        }
        
        SectionCard { AboutCard() }

        Spacer(Modifier.height(8.dp))
    }

    // —— 更新弹窗 ——
    if (showUpdate) {
        UpdateDialog(
            state = upd,
            installHint = installHint,
            onDismiss = { showUpdate = false },
            onDownload = { UpdateManager.download(ctx) },
            onRetry = {
                // 已有可用 APK 且版本号高于当前版本（175）时直接下载，否则重新检查
                if (upd.apkUrl.isNotBlank() && upd.latestCode > 175) {
                    UpdateManager.download(ctx)
                } else {
                    UpdateManager.check(ctx)
                }
            },
            onInstall = {
                val ok = UpdateManager.install(ctx)
                installHint = if (ok) "" else "请先在系统设置中允许“星云代理”安装未知应用，返回后再次点击“立即安装”。"
            }
        )
    }
}

/* ---------- 更新弹窗：检查中 / 需下载 / 下载中(进度) / 可安装 / 错误(重试) ---------- */

@Composable
private fun UpdateDialog(
    state: UpdateManager.State,
    installHint: String,
    onDismiss: () -> Unit,
    onDownload: () -> Unit,
    onRetry: () -> Unit,
    onInstall: () -> Unit
) {
    // Tapping outside the dialog or pressing back is ignored while the phase is DOWNLOADING, so
    // the dialog stays open until the download leaves that phase.
    Dialog(onDismissRequest = { if (state.phase != UpdateManager.Phase.DOWNLOADING) onDismiss() }) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            color = Color.White
        ) {
            // UpdateDialogContent returns a composable lambda, and the trailing () invokes it
            // straight away inside the Surface.
            UpdateDialogContent(
                state = state,
                onDismiss = onDismiss,
                onDownload = onDownload,
                installHint = installHint,
                onInstall = onInstall,
                onRetry = onRetry
            )()
        }
    }
}

/**
 * Shows release notes as a bulleted list in a box capped at 220dp that scrolls when the notes are
 * longer.
 */
@Composable
internal fun NotesBlock(notes: String) {
    val scroll = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 220.dp)
            .verticalScroll(scroll)
    ) {
        if (notes.isBlank()) {
            // Fallback line used when the notes are empty or whitespace only.
            Text("· 修复已知问题，优化连接稳定性与使用体验。", color = Color(0xFF4B5563), fontSize = 13.sp, lineHeight = 21.sp)
        } else {
            // Each line is trimmed and blank lines are dropped; for example, "  fix crash "
            // becomes "· fix crash", while "- new" and "• new" keep their own markers.
            notes.split("\n").forEach { line ->
                val l = line.trim()
                if (l.isNotBlank()) {
                    val bulleted = if (l.startsWith("·") || l.startsWith("•") || l.startsWith("-")) l else "· $l"
                    Text(bulleted, color = Color(0xFF4B5563), fontSize = 13.sp, lineHeight = 21.sp)
                }
            }
        }
    }
}

/**
 * Label and value row; the value takes the remaining width through weight(1f), so long values wrap
 * instead of pushing the label aside.
 */
@Composable
internal fun InfoLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
        Text(label, color = textWeak, fontSize = 13.sp, modifier = Modifier.padding(end = 12.dp))
        Text(value, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp, modifier = Modifier.weight(1f))
    }
}

/** 设置页末尾的关于信息：名称、版本与核心，与「关于」页一致。 */
@Composable
private fun AboutCard() {
    Text("关于", color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(4.dp))
    InfoLine("应用", "星云代理")
    // Fixed text that must match the version named in the update subtitles below.
    InfoLine("版本", "1.4.35")
    InfoLine("核心", "sing-box v1.14.1")
}

/* ---------- 工具 ---------- */
private fun updateSubtitle(phase: UpdateManager.Phase, latest: String, message: String): String = when (phase) {
    // DOWNLOADING uses the manager's message when it is not blank, so live download text takes
    // priority over the default line.
    UpdateManager.Phase.IDLE -> "当前版本 1.4.35，点击检查是否有新版本"
    UpdateManager.Phase.CHECKING -> "正在检查更新…"
    UpdateManager.Phase.UP_TO_DATE -> "当前已是最新版本（v1.4.35）"
    UpdateManager.Phase.AVAILABLE -> "发现新版本 v$latest，点击按钮下载更新"
    UpdateManager.Phase.DOWNLOADING -> message.ifBlank { "正在下载新版本…" }
    UpdateManager.Phase.READY -> "新版本 v$latest 已下载完成，点击立即安装"
    UpdateManager.Phase.ERROR -> "检查更新失败，点击按钮重试"
}

/**
 * IDLE and UP_TO_DATE both fall through to the plain check label, which matches the click handler
 * that starts a check in those phases.
 */
private fun updateButtonText(phase: UpdateManager.Phase, latest: String, progress: Int): String = when (phase) {
    UpdateManager.Phase.CHECKING -> "正在检查…"
    UpdateManager.Phase.AVAILABLE -> "发现新版本 v$latest · 点击下载"
    // A progress value outside 0..100, such as -1, shows the label without a percentage; 42 gives
    // the label followed by 42%.
    UpdateManager.Phase.DOWNLOADING -> if (progress in 0..100) "正在下载… $progress%" else "正在下载…"
    UpdateManager.Phase.READY -> "新版本已就绪 · 立即安装"
    UpdateManager.Phase.ERROR -> "检查更新失败 · 点击重试"
    else -> "检查更新"
}
