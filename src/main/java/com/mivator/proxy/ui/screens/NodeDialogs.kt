package com.mivator.proxy.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivator.proxy.data.ProxyNode
import com.mivator.proxy.ui.AppViewModel
import com.mivator.proxy.ui.components.ChipItem
import com.mivator.proxy.ui.components.PasteButton
import com.mivator.proxy.ui.theme.danger
import com.mivator.proxy.ui.theme.textWeak
import kotlinx.coroutines.launch

/** 可手动填写的协议（sing-box 类型名 → 显示名）。 */
private val FORM_TYPES = listOf(
    "shadowsocks" to "SS", "vmess" to "VMess", "vless" to "VLESS", "trojan" to "Trojan",
    "hysteria2" to "Hysteria2", "tuic" to "TUIC", "socks" to "SOCKS5", "http" to "HTTP",
)

/** 添加节点：粘贴链接 / 配置，或逐项填写。 */
@Composable
internal fun AddNodeDialog(vm: AppViewModel, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var mode by remember { mutableStateOf("link") }
    var text by remember { mutableStateOf("") }
    val draft = remember { mutableStateOf(ProxyNode(type = "shadowsocks")) }
    var error by remember { mutableStateOf<String?>(null) }
    NodeDialog(
        title = "添加节点",
        error = error,
        onDismiss = onDismiss,
        onConfirm = {
            if (mode == "form") {
                error = vm.saveManualNode(draft.value)
                if (error == null) onDismiss()
            } else scope.launch {
                val input = text.trim()
                // One share link is added as it is; several links or a config go through the importer.
                error = if (input.lines().count { it.isNotBlank() } == 1 && input.contains("://")) vm.addManualNode(input)
                else vm.importRaw(input)
                if (error == null) onDismiss()
            }
        },
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ChipItem("粘贴链接 / 配置", mode == "link") { mode = "link" }
            ChipItem("手动填写", mode == "form") { mode = "form" }
        }
        Spacer(Modifier.height(10.dp))
        if (mode == "link") {
            OutlinedTextField(
                value = text, onValueChange = { text = it }, modifier = Modifier.fillMaxWidth().height(150.dp),
                label = { Text("节点链接或配置内容") }, shape = RoundedCornerShape(12.dp),
            )
            Spacer(Modifier.height(8.dp))
            PasteButton("从剪贴板粘贴") { text = it }
        } else {
            NodeFields(draft)
        }
    }
}

/** 编辑手动节点。 */
@Composable
internal fun EditNodeDialog(vm: AppViewModel, node: ProxyNode, onDismiss: () -> Unit) {
    val draft = remember(node.id) { mutableStateOf(node.copy()) }
    var error by remember { mutableStateOf<String?>(null) }
    NodeDialog(
        title = "编辑节点",
        error = error,
        onDismiss = onDismiss,
        onConfirm = {
            error = vm.updateManualNode(draft.value)
            if (error == null) onDismiss()
        },
    ) { NodeFields(draft) }
}

@Composable
private fun NodeDialog(
    title: String,
    error: String?,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    content: @Composable () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontSize = 17.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                content()
                error?.let { Spacer(Modifier.height(8.dp)); Text(it, fontSize = 12.sp, color = danger) }
            }
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text("保存") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        containerColor = Color.White,
    )
}

/** 按协议显示 saveManualNode / nodeToOutbound 用到的字段。 */
@Composable
private fun NodeFields(draft: MutableState<ProxyNode>) {
    val n = draft.value
    fun edit(change: ProxyNode.() -> Unit) { draft.value = n.copy().apply(change) }
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        FORM_TYPES.forEach { (type, label) -> ChipItem(label, n.type == type) { edit { this.type = type } } }
    }
    Field("名称", n.name) { v -> edit { name = v } }
    Field("服务器地址", n.server) { v -> edit { server = v.trim() } }
    Field("端口", if (n.port == 0) "" else n.port.toString()) { v -> edit { port = v.trim().toIntOrNull() ?: 0 } }
    if (n.type == "shadowsocks") Field("加密方式（默认 aes-256-gcm）", n.method) { v -> edit { method = v.trim() } }
    if (n.type in setOf("vmess", "vless", "tuic")) Field("UUID / 用户 ID", n.uuid) { v -> edit { uuid = v.trim() } }
    if (n.type in setOf("socks", "http")) Field("用户名（可选）", n.username) { v -> edit { username = v } }
    if (n.type !in setOf("vmess", "vless")) Field("密码", n.password) { v -> edit { password = v } }
    if (n.type in setOf("vmess", "vless", "trojan")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(n.tls, { v -> edit { tls = v } })
            Text("启用 TLS", fontSize = 13.sp, color = textWeak)
        }
        if (n.tls) Field("SNI（可选）", n.sni) { v -> edit { sni = v.trim() } }
    }
}

@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(),
        label = { Text(label) }, singleLine = true, shape = RoundedCornerShape(12.dp),
    )
}
