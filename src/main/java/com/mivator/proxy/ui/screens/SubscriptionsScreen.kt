/*
 * Renders the subscription management screen and its dialogs, driving an AppViewModel. The screen
 * collects the view model's data, busy flag and busy text as state, and forwards refresh, delete,
 * rename and add actions to it. Adding goes through AddSubDialog, whose checked name and payload
 * are handed to addSubscriptionFromPayload together with the shared dialog state holders; a
 * failure appears as a guidance message, which shows GuidanceDialog. File import uses the system
 * document picker and importSubscriptionFile, which gets the same guidance holder. Each dialog is
 * composed only while its local remembered state is set.
 */
package com.mivator.proxy.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivator.proxy.data.Subscription
import com.mivator.proxy.ui.AppViewModel
import com.mivator.proxy.ui.fmtTime
import com.mivator.proxy.ui.components.CopyableRow
import com.mivator.proxy.ui.components.EmptyHint
import com.mivator.proxy.ui.components.GhostButton
import com.mivator.proxy.ui.components.PasteButton
import com.mivator.proxy.ui.components.PrimaryButton
import com.mivator.proxy.ui.components.SectionCard
import com.mivator.proxy.ui.components.getClipboardText
import com.mivator.proxy.ui.theme.Brand
import com.mivator.proxy.ui.theme.BrandLight
import com.mivator.proxy.ui.theme.CardBg
import com.mivator.proxy.ui.theme.ChipBg
import com.mivator.proxy.ui.theme.Danger
import com.mivator.proxy.ui.theme.TextSecondary
import com.mivator.proxy.ui.theme.TextWeak
import kotlinx.coroutines.launch

/**
 * 订阅管理：添加订阅 / 刷新全部 / 扫码加订阅 / 导入配置文件；订阅列表（刷新/改名/删除）；
 * 添加订阅（链接 / 粘贴内容）；链接失败时给出引导。
 */
@Composable
fun SubscriptionsScreen(
    vm: AppViewModel,
    onManual: () -> Unit = {},
    onScan: () -> Unit = {},
) {
    val context = LocalContext.current
    // Collected as Compose state, so every new subscriptions list or busy change from the view
    // model recomposes the screen.
    val data by vm.data.collectAsState()
    val busy by vm.busy.collectAsState()
    val busyText by vm.busyText.collectAsState()
    // Kept as a MutableState holder, not only a delegate, so the same object can be passed to
    // addSubscriptionFromPayload while showAdd below reads and writes it here.
    val showAddState = remember { mutableStateOf(false) }
    var showAdd by showAddState
    // Either "link" or "paste". It picks the add dialog's input field and which value onSubmit
    // receives, and it lives here so GuidanceDialog can switch an open add dialog to paste mode.
    var mode by remember { mutableStateOf("link") }
    // Non-null means the failure guidance dialog is shown; the holder is shared with the add and
    // import helpers in the same way as showAddState.
    val guidanceState = remember { mutableStateOf<String?>(null) }
    var guidanceMessage by guidanceState
    // The subscription being renamed, or null when no rename dialog is open.
    var renaming by remember { mutableStateOf<Subscription?>(null) }
    val scope = rememberCoroutineScope()

    // OpenDocument yields null when the picker is cancelled, and then no coroutine is launched.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            // Any pending add-failure guidance is cleared before the import, so only the
            // import's own error is shown.
            guidanceMessage = null
            importSubscriptionFile(vm, context, uri, guidanceState)
        }
    }

    Column(Modifier.fillMaxSize().background(CardBg)) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // Always opens the add dialog in link mode, even if the last one used paste.
            PrimaryButton(
                "添加订阅",
                onClick = { mode = "link"; showAdd = true },
                modifier = Modifier.weight(1f),
                enabled = !busy,
            )
            Spacer(Modifier.width(10.dp))
            // While busy, the label becomes the view model's progress text, falling back to a
            // fixed text when that is blank, and the buttons in both top rows are disabled so no
            // second operation starts from here.
            GhostButton(
                text = if (busy) busyText.ifBlank { "处理中…" } else "刷新全部",
                onClick = { scope.launch { vm.refreshAll() } },
                modifier = Modifier.weight(1f),
                enabled = !busy,
            )
        }
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Scanning is left to the caller through onScan; this screen only disables it while
            // busy.
            GhostButton("扫码加订阅", onScan, Modifier.weight(1f), enabled = !busy)
            Spacer(Modifier.width(10.dp))
            GhostButton("导入配置文件", { importLauncher.launch(arrayOf("*/*")) }, Modifier.weight(1f), enabled = !busy)
        }

        if (data.subscriptions.isEmpty()) {
            EmptyHint("还没有订阅，点「添加订阅」粘贴机场订阅链接；联网失败可改用「粘贴内容」离线导入")
        } else {
            // weight(1f) gives the list whatever height is left below the two button rows, so it
            // scrolls there instead of pushing the buttons away.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keying rows by id keeps each card's composition attached to its subscription
                // when items are added, removed or reordered. Ids must be unique in the list,
                // because LazyColumn rejects duplicate keys.
                items(data.subscriptions, key = { it.id }) { sub ->
                    SubscriptionDetailCard(
                        sub = sub,
                        nodeCount = sub.nodeCount,
                        onRefresh = { scope.launch { vm.refreshOne(sub) } },
                        onRename = { renaming = sub },
                        onDelete = { scope.launch { vm.deleteSubscription(sub.id) } },
                    )
                }
            }
        }
    }

    // The add dialog stays composed while showAdd is true, so its typed fields survive a failed
    // submit and a mode switch. Setting showAdd to false discards them.
    if (showAdd) {
        AddSubDialog(
            mode = mode, onMode = { mode = it },
            onDismiss = { showAdd = false },
            onSubmit = { name, payload ->
                scope.launch {
                    // On success the add dialog closes. On failure it stays open with its typed
                    // fields kept, and the guidance dialog opens on top of it with the error.
                    addSubscriptionFromPayload(vm, payload, name, showAddState, guidanceState)
                }
            },
        )
    }

    // The paste action switches an open add dialog to paste mode and keeps the name, link and
    // content already typed in it. The manual action closes both dialogs before it calls onManual.
    guidanceMessage?.let { message ->
        GuidanceDialog(
            message,
            onPaste = { guidanceMessage = null; mode = "paste"; showAdd = true },
            onManual = { guidanceMessage = null; showAdd = false; onManual() },
            onDismiss = { guidanceMessage = null },
        )
    }

    // EditNameDialog leaves composition when renaming goes back to null, so the next rename starts
    // again from that subscription's current name.
    renaming?.let { sub ->
        EditNameDialog(
            "修改备注名", sub.name,
            onDismiss = { renaming = null },
            onConfirm = { newName -> vm.renameSubscription(sub.id, newName); renaming = null },
        )
    }
}

/**
 * Shows one subscription: a node-count badge and the name, then the last update time with the
 * refresh interval. The link appears only when it is non-blank, and each info line gets its own
 * copyable row. Refresh, rename and delete actions follow, and the caller wires them to the view
 * model.
 */
@Composable
internal fun SubscriptionDetailCard(sub: Subscription, nodeCount: Int, onRefresh: () -> Unit, onRename: () -> Unit, onDelete: () -> Unit) {
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.clip(RoundedCornerShape(8.dp)).background(BrandLight).padding(horizontal = 8.dp, vertical = 3.dp)) {
                Text("$nodeCount 节点", fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = Brand)
            }
            Spacer(Modifier.width(8.dp))
            Text(sub.name, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.height(6.dp))
        Text("更新于 ${fmtTime(sub.updatedAt)} · 每 ${sub.intervalHours} 小时自动更新", fontSize = 11.sp, color = TextWeak)
        Spacer(Modifier.height(8.dp))
        if (sub.url.isNotBlank()) CopyableRow("链接：${sub.url}", color = TextSecondary)
        if (sub.info.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            sub.info.forEach { CopyableRow(it) }
        }
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            GhostButton("刷新", onRefresh, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            GhostButton("改名", onRename, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            GhostButton("删除", onDelete, modifier = Modifier.weight(1f), color = Danger)
        }
    }
}

/**
 * Segmented selector in which each option pair is (value, label) and every segment gets equal
 * width. The segment whose value equals selected is drawn white with brand-coloured semibold text.
 * A click reports the value, not the label, so the caller owns the selection.
 */
@Composable
private fun ModeSegment(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(ChipBg).padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        options.forEach { (value, label) ->
            val active = value == selected
            // clip comes before background and clickable, so both the white fill and the ripple
            // follow the rounded corners.
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(9.dp))
                    .background(if (active) Color.White else Color.Transparent)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = ripple()) { onSelect(value) }
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, fontSize = 13.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                    color = if (active) Brand else TextSecondary)
            }
        }
    }
}

/**
 * Owns the typed name, link and content, while the mode is hoisted to the caller. Switching modes
 * only swaps the visible field, so the link and the pasted content are both kept, and submit sends
 * the one for the current mode.
 */
@Composable
private fun AddSubDialog(mode: String, onMode: (String) -> Unit, onDismiss: () -> Unit, onSubmit: (String, String) -> Unit) {
    var name by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var content by remember { mutableStateOf("") }
    // Validation message shown under the fields. It is replaced only by a later failed check;
    // nothing in this dialog resets it to null.
    var error by remember { mutableStateOf<String?>(null) }
    val ctx = LocalContext.current
    // 打开弹窗时自动读取一次剪贴板：链接模式下是链接就填入链接，粘贴模式下填入内容。
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once when the dialog enters composition and uses the mode it
        // opened with. Switching mode later does not read the clipboard again.
        val clip = getClipboardText(ctx)
        if (clip.isBlank()) return@LaunchedEffect
        if (mode == "link" && (clip.startsWith("http") || clip.contains("://"))) {
            url = clip
        } else if (mode == "paste") {
            content = clip
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Column {
                Text("添加订阅", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                ModeSegment(listOf("link" to "订阅链接", "paste" to "粘贴内容"), mode, onMode)
            }
        },
        text = {
            Column(Modifier.fillMaxWidth()) {
                OutlinedTextField(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text("备注名（可选）") }, singleLine = true, shape = RoundedCornerShape(12.dp))
                Spacer(Modifier.height(10.dp))
                if (mode == "link") {
                    OutlinedTextField(value = url, onValueChange = { url = it }, modifier = Modifier.fillMaxWidth(),
                        label = { Text("机场订阅地址") }, singleLine = true, shape = RoundedCornerShape(12.dp))
                    Spacer(Modifier.height(8.dp))
                    PasteButton("从剪贴板粘贴", { url = it })
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "零节点也会先自动尝试：跟随系统代理/VPN、可信 DNS 解析真实 IP、备用端口直连；仍失败时可改用「粘贴内容」离线导入，或先到「节点」页手动添加一个节点。连上任意节点后，订阅会自动走代理更新。",
                        fontSize = 11.sp, color = TextWeak, lineHeight = 16.sp,
                    )
                } else {
                    OutlinedTextField(value = content, onValueChange = { content = it },
                        modifier = Modifier.fillMaxWidth().height(190.dp),
                        label = { Text("订阅内容") }, placeholder = { Text("本地粘贴，通常已是编码后内容") },
                        shape = RoundedCornerShape(12.dp))
                    Spacer(Modifier.height(8.dp))
                    PasteButton("从剪贴板粘贴", { content = it })
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "在能打开订阅链接的设备/网络上复制全部内容，粘贴到这里即可离线导入，不依赖当前网络。",
                        fontSize = 11.sp, color = TextWeak, lineHeight = 16.sp,
                    )
                }
                error?.let { Spacer(Modifier.height(8.dp)); Text(it, fontSize = 12.sp, color = Danger) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val u = url.trim(); val c = content.trim()
                when {
                    mode == "link" && !(u.startsWith("http://") || u.startsWith("https://")) -> error = "请输入 http(s):// 开头的订阅链接"
                    // In paste mode only emptiness after trimming is checked; nothing here checks
                    // the content's format.
                    mode == "paste" && c.isEmpty() -> error = "订阅内容不能为空"
                    else -> onSubmit(name.trim(), if (mode == "link") u else c)
                }
            }) { Text("添加") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        containerColor = Color.White,
    )
}

/**
 * The actions sit as buttons in the body, so the confirm slot is left empty. The screen's
 * onDismiss clears only the guidance, which leaves any add dialog beneath it open.
 */
@Composable
private fun GuidanceDialog(message: String, onPaste: () -> Unit, onManual: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("添加订阅失败") },
        text = {
            Column {
                Text(
                    "已自动尝试跟随系统代理/VPN、可信 DNS 解析真实 IP、备用端口直连，仍无法获取该订阅，说明这个订阅域名在当前网络被深度封锁。",
                    fontSize = 12.5.sp, color = TextSecondary, lineHeight = 18.sp,
                )
                Spacer(Modifier.height(10.dp))
                Text("你还可以这样解决：", fontSize = 12.sp, color = TextWeak)
                Spacer(Modifier.height(6.dp))
                Text("· 手机里若装有其他代理/VPN 工具，先开启它，再回来重新添加，本应用会自动借用其网络；", fontSize = 12.sp, color = TextSecondary, lineHeight = 17.sp)
                Text("· 向机场客服索取「国内直连 / 备用订阅地址」，换地址通常即可零节点添加。", fontSize = 12.sp, color = TextSecondary, lineHeight = 17.sp)
                Spacer(Modifier.height(10.dp))
                PrimaryButton(
                    "① 粘贴订阅内容，离线导入",
                    onClick = onPaste, modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                GhostButton(
                    "② 手动添加 / 粘贴一个节点，先连上",
                    onClick = onManual, modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("知道了") } },
        containerColor = Color.White,
    )
}

/**
 * Starts from initial and trims the result when confirming. A blank entry makes confirm do nothing
 * and keeps the dialog open, while "  Home " is confirmed as "Home".
 */
@Composable
private fun EditNameDialog(title: String, initial: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    var name by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = {
            OutlinedTextField(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(),
                label = { Text("备注名") }, singleLine = true, shape = RoundedCornerShape(12.dp))
        },
        confirmButton = {
            TextButton(onClick = { if (name.isNotBlank()) onConfirm(name.trim()) }) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        containerColor = Color.White,
    )
}
