/*
 * Renders the node list screen from the view model's flows: a horizontal strip of subscription
 * cards, a test-all and add row, filter chips, and collapsible groups of node rows. Nodes are
 * split by sourceId into one group per subscription, in subscription order, plus a last group for
 * sourceId "manual". Within each subscription group, nodes with a non-negative delay come first in
 * ascending order and negative delays go last. The filter, per-group expansion and the node being
 * added, edited or pending deletion are local remembered state, while every data change goes
 * through vm calls. Edit and delete are offered only for manual nodes, and a delete needs
 * confirmation in a dialog.
 */
package com.mivator.proxy.ui.screens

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivator.proxy.core.VpnStatus
import com.mivator.proxy.data.ProxyNode
import com.mivator.proxy.data.Subscription
import com.mivator.proxy.ui.AppViewModel
import com.mivator.proxy.ui.fmtTime
import com.mivator.proxy.ui.components.CopyableRow
import com.mivator.proxy.ui.components.DelayBadge
import com.mivator.proxy.ui.components.EmptyHint
import com.mivator.proxy.ui.components.FlagImage
import com.mivator.proxy.ui.components.GhostButton
import com.mivator.proxy.ui.components.PrimaryButton
import com.mivator.proxy.ui.theme.brand
import com.mivator.proxy.ui.theme.brandLight
import com.mivator.proxy.ui.theme.cardBg
import com.mivator.proxy.ui.theme.chipBg
import com.mivator.proxy.ui.theme.danger
import com.mivator.proxy.ui.theme.success
import com.mivator.proxy.ui.theme.successSoft
import com.mivator.proxy.ui.theme.textSecondary
import com.mivator.proxy.ui.theme.textWeak

/**
 * Maps a protocol type string to a display label, ignoring case, so aliases such as "hy2" and
 * "hysteria2" share one label; an unknown type is shown unchanged, and a blank one falls back to
 * the generic Chinese proxy label.
 */
private fun typeLabel(t: String): String = when (t.lowercase()) {
    "vless" -> "VLESS"; "vmess" -> "VMess"; "trojan" -> "Trojan"
    "hysteria2", "hy2" -> "Hysteria2"; "hysteria" -> "Hysteria"; "tuic" -> "TUIC"
    "ss", "shadowsocks" -> "SS"; "socks", "socks5" -> "SOCKS5"
    "http", "https" -> "HTTP"; "wireguard", "wg" -> "WireGuard"
    else -> t.ifBlank { "代理" }
}

@Composable
fun NodesScreen(vm: AppViewModel) {
    // Each collectAsState recomposes the screen on every emission, so groups and filtered below
    // are rebuilt from the latest snapshot each time.
    val data by vm.data.collectAsState()
    val vpnState by vm.vpnState.collectAsState()
    val busy by vm.busy.collectAsState()
    val progress by vm.testProgress.collectAsState()
    var filter by remember { mutableStateOf("all") } // "all" 或 某分组 key
    // Holds only groups the user has toggled; a missing key means expanded, so new groups open by
    // default.
    val expanded = remember { mutableStateMapOf<String, Boolean>() }
    var showAdd by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<ProxyNode?>(null) }
    var pendingDelete by remember { mutableStateOf<ProxyNode?>(null) }

    val subs = data.subscriptions
    val nodes = data.nodes
    // Kept apart because both the manual group and the manual filter chip depend on whether any
    // manual node exists; these keep their order from data.nodes and are not sorted.
    val manual = nodes.filter { it.sourceId == "manual" }
    // Delays of 120, -1 and 80 ms sort as 80, 120, -1: the first key places every negative delay
    // after all others, and the second orders by delay within each part.
    val groups = buildList {
        subs.forEach { s ->
            val list = nodes.filter { it.sourceId == s.id }.sortedWith(
                compareBy<ProxyNode> { if (it.delayMs < 0) 1 else 0 }.thenBy { it.delayMs }
            )
            // A subscription with no nodes produces no group, yet it still gets a card and a
            // filter chip.
            if (list.isNotEmpty()) add(NodeGroup(s.id, s.name, s, list))
        }
        // "manual" is this group's key, its filter value and its expansion key at once; its
        // subscription slot is null.
        if (manual.isNotEmpty()) add(NodeGroup("manual", "手动添加", null, manual))
    }
    // With "all" every group passes; otherwise only the group whose key equals the chosen
    // subscription id or "manual" remains.
    val filtered = groups.filter { filter == "all" || it.key == filter }

    Column(Modifier.fillMaxSize().background(cardBg)) {
        // ── 套餐：横向滚动卡片 ──
        if (subs.isNotEmpty()) {
            LazyRow(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The card number is the 1-based position in subs, so the first subscription shows
                // 1.
                items(subs, key = { it.id }) { s -> SubscriptionCard(s, subs.indexOf(s) + 1) }
            }
        }

        // ── 顶栏操作 ──
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // While progress is non-null it replaces the button label, and the button stays
            // disabled for as long as busy is true.
            PrimaryButton(
                text = progress ?: "一键测速",
                onClick = { vm.testAllLatencies() },
                enabled = !busy,
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(10.dp))
            GhostButton(text = "添加节点", onClick = { showAdd = true }, modifier = Modifier.weight(1f))
        }

        // ── 分类标签栏 ──
        LazyRow(
            modifier = Modifier.padding(bottom = 8.dp),
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                FilterChip(
                    selected = filter == "all",
                    onClick = { filter = "all" },
                    label = { Text("全部") }
                )
            }
            // A chip is shown for every subscription, including one without nodes; selecting that
            // chip matches no group and leaves the list empty.
            items(subs, key = { "c" + it.id }) { s ->
                FilterChip(
                    selected = filter == s.id,
                    onClick = { filter = s.id },
                    label = { Text(s.name) }
                )
            }
            if (manual.isNotEmpty()) {
                item {
                    FilterChip(
                        selected = filter == "manual",
                        onClick = { filter = "manual" },
                        label = { Text("手动添加") }
                    )
                }
            }
        }

        // The hint depends on groups, not filtered, so it appears only when there are no nodes at
        // all.
        if (groups.isEmpty()) {
            EmptyHint("还没有节点，请先在「订阅」页添加机场订阅，或点「添加节点」")
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                for (group in filtered) {
                    // Anything other than an explicit false counts as expanded, matching the
                    // missing-as-true default in the toggle below.
                    val isExpanded = expanded[group.key] != false // 默认展开
                    // The "h" prefix keeps header keys apart from the node id keys used in the
                    // same LazyColumn.
                    item(key = "h" + group.key) {
                        // The toggle reads the map rather than isExpanded and treats a missing
                        // entry as true, so the first tap stores false.
                        GroupHeader(group, isExpanded) { expanded[group.key] = !(expanded[group.key] ?: true) }
                    }
                    if (isExpanded) {
                        // Node ids are item keys here, so they must be unique across all groups
                        // shown together.
                        items(group.nodes, key = { it.id }) { node ->
                            val connected = vpnState.status == VpnStatus.CONNECTED && data.settings.selectedNodeId == node.id
                            val isManual = node.sourceId == "manual"
                            NodeRow(
                                node = node,
                                isSelected = data.settings.selectedNodeId == node.id,
                                isConnected = connected,
                                onClick = { vm.selectAndUse(node) },
                                onTest = { vm.testOne(node) },
                                onEdit = if (isManual) ({ editing = node }) else null,
                                onDelete = if (isManual) ({ pendingDelete = node }) else null
                            )
                        }
                    }
                }
            }
        }
    }

    // Dialogs sit outside the Column so they overlay the screen; each one shows while its state is
    // set and closes when onDismiss resets that state.
    if (showAdd) {
        AddNodeDialog(vm, onDismiss = { showAdd = false })
    }
    editing?.let { node -> EditNodeDialog(vm, node, onDismiss = { editing = null }) }

    // ── 删除节点二次确认（仅手动节点）──
    pendingDelete?.let { node ->
        val cancelFocus = remember { FocusRequester() }
        // 弹窗一出现即把焦点落到「取消」按钮
        LaunchedEffect(node.id) {
            // requestFocus throws if the requester is not yet attached to a focusable in the
            // dialog, and runCatching discards that failure; keying on node.id runs this again for
            // a different node.
            runCatching { cancelFocus.requestFocus() }
        }
        // The confirm button clears pendingDelete before it calls deleteManualNode, so the dialog
        // closes on the same click, while any other way of dismissing only clears the state and
        // deletes nothing.
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("删除节点") },
            text = { Text("确定删除节点「${node.name}」吗？此操作不可撤销。") },
            dismissButton = {
                TextButton(
                    onClick = { pendingDelete = null },
                    modifier = Modifier.focusRequester(cancelFocus)
                ) { Text("取消") }
            },
            confirmButton = {
                TextButton(onClick = { pendingDelete = null; vm.deleteManualNode(node) }) { Text("确定") }
            }
        )
    }
}

/** 套餐信息卡：白卡，上方序号 + 名称 + 更新时间，下方为可纵向滚动的套餐信息。 */
@Composable
private fun SubscriptionCard(sub: Subscription, index: Int) {
    // The fixed 236 by 128 dp size keeps every card the same size in the strip, and extra info
    // scrolls inside the card instead of making it taller.
    Column(
        Modifier
            .width(236.dp)
            .height(128.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .padding(12.dp)
    ) {
        // 头部：序号 + 名称（同行）
        Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(brandLight)
                    .padding(horizontal = 8.dp, vertical = 3.dp)
            ) { Text("$index", color = brand, fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }
            Spacer(Modifier.width(8.dp))
            // Weight 1 lets a long name take the rest of the row and end in an ellipsis, so the
            // index badge stays in place.
            Text(sub.name, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(2.dp))
        Text("更新于 ${fmtTime(sub.updatedAt)}", fontSize = 10.5.sp, color = textWeak)
        Spacer(Modifier.height(6.dp))
        // 信息：纵向排列，超出时可滚动
        if (sub.info.isEmpty()) {
            Text("暂无套餐信息", fontSize = 11.sp, color = textWeak)
        } else {
            // weight(1f) limits this column to the card's remaining height, which verticalScroll
            // needs so the content scrolls instead of being measured at full height.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                sub.info.forEach { CopyableRow(it) }
            }
        }
    }
}

/** 分组标题：点击展开 / 收起。 */
@Composable
internal fun GroupHeader(group: NodeGroup, expanded: Boolean, onToggle: () -> Unit) {
    // The whole header is the tap target for onToggle; the arrow and the count only show state.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(chipBg)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = ripple()) { onToggle() }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(if (expanded) "▼" else "▶", fontSize = 11.sp, color = textSecondary)
        Spacer(Modifier.width(8.dp))
        Text(group.title, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface, maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f))
        // Counts every node in the group, so the number is still shown while the group is
        // collapsed.
        Text("${group.nodes.size} 个节点", fontSize = 11.5.sp, color = textWeak)
    }
}

/**
 * Draws one node as a tappable row: tapping the body calls onClick, tapping the delay badge calls
 * onTest, and the edit and delete icons appear only when their callbacks are non-null. The
 * background and the trailing label follow the same order of precedence, where connected wins over
 * selected and selected wins over plain.
 */
@Composable
internal fun NodeRow(
    node: ProxyNode,
    isSelected: Boolean,
    isConnected: Boolean,
    onClick: () -> Unit,
    onTest: () -> Unit,
    onEdit: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null
) {
    // Connected is checked first; since the caller sets it only for the selected node, such a row
    // gets the success tint instead of the selection tint.
    val bg = when {
        isConnected -> successSoft
        isSelected -> brandLight
        else -> Color.White
    }
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(bg)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = ripple()) { onClick() }
            .padding(start = 12.dp, end = 12.dp, top = 11.dp, bottom = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 国旗 + 节点名 + 类型·地址
        FlagImage(node.country, size = 34)
        Spacer(Modifier.width(11.dp))
        Column(Modifier.weight(1f)) {
            Text(node.name, fontSize = 14.5.sp, fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSurface, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            // For example, type "hy2" with server s and port 443 renders as "Hysteria2 · s:443" on
            // a single ellipsized line.
            Text(
                "${typeLabel(node.type)} · ${node.server}:${node.port}",
                fontSize = 11.sp, color = textWeak, maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.width(8.dp))
        // 可点击的延迟徽章
        Box(
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = ripple()) { onTest() }
                .padding(4.dp)
        ) {
            // The badge sits inside its own clickable Box, which consumes the tap, so testing a
            // node does not also call onClick.
            DelayBadge(node.delayMs)
        }
        if (onEdit != null) {
            Spacer(Modifier.width(6.dp))
            Box(
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = ripple()) { onEdit() }
                    .padding(6.dp),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Rounded.Edit, "编辑节点",
                    Modifier.size(20.dp),
                    tint = brand
                )
            }
        }
        if (onDelete != null) {
            Spacer(Modifier.width(6.dp))
            Box(
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = ripple()) { onDelete() }
                    .padding(6.dp),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Rounded.Delete, "删除节点",
                    Modifier.size(20.dp),
                    tint = danger
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // A when with no else branch draws nothing for a row that is neither connected nor
        // selected, while the spacer before it stays.
        when {
            isConnected -> Text("使用中", fontSize = 12.sp, color = success, fontWeight = FontWeight.Bold)
            isSelected -> Text("已选择", fontSize = 12.sp, color = brand, fontWeight = FontWeight.SemiBold)
        }
    }
}
