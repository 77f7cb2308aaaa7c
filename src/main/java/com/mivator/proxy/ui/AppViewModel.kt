/*
 * Sits between the screens and the shared Store, VpnController and FileLogger, re-exposing their
 * state and adding its own busy, progress, toast and connect-request flows. Adding, refreshing and
 * auto-refreshing subscriptions all go through smartFetch, which fetches through SubscriptionRepo,
 * and then applyFetch, which parses the nodes and replaces them in the store. Manual node edits
 * check the required fields before writing to the store, and for the node in use they ask
 * VpnController to reapply its config. Long-running work runs on Dispatchers.IO and sets the busy
 * flags, which are cleared again in finally blocks. A toast stays in its flow until the screen
 * calls toastHandled.
 */
package com.mivator.proxy.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mivator.proxy.App
import com.mivator.proxy.core.VpnController
import com.mivator.proxy.core.VpnStatus
import com.mivator.proxy.data.FetchResult
import com.mivator.proxy.data.FileLogger
import com.mivator.proxy.data.NodeParser
import com.mivator.proxy.data.ProxyNode
import com.mivator.proxy.data.Settings
import com.mivator.proxy.data.SingBoxConfig
import com.mivator.proxy.data.Store
import com.mivator.proxy.data.SubInfo
import com.mivator.proxy.data.Subscription
import com.mivator.proxy.data.SubscriptionRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AppViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * A getter, so App.instance.store is read again on every access instead of being captured when
     * the view model is built.
     */
    private val store: Store get() = App.instance.store
    val data get() = store.data
    val vpnState get() = VpnController.state
    val logs get() = FileLogger.entries

    /**
     * busy and busyText are shared by every long operation; refreshAll's nested silent refreshOne
     * calls leave them alone, so its own label stays on screen.
     */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy
    private val _busyText = MutableStateFlow("")
    val busyText: StateFlow<String> = _busyText
    private val _testProgress = MutableStateFlow<String?>(null)
    val testProgress: StateFlow<String?> = _testProgress
    /**
     * Holds only the latest message, so a new toast overwrites one the screen has not yet
     * consumed.
     */
    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast

    fun toastHandled() { _toast.value = null }

    /** 连接请求计数：未连接时选中节点会 +1，由页面观察后发起连接；独立于 Toast。 */
    private val _connectRequest = MutableStateFlow(0)
    val connectRequest: StateFlow<Int> = _connectRequest
    /**
     * Resets to 0 rather than decrementing, so several selections made before the screen reacts
     * collapse into a single connect request.
     */
    fun consumeConnectRequest() { _connectRequest.value = 0 }

    init {
        /** 启动后延迟检查一次到期订阅，并每 6 小时巡检一次（需开启自动更新订阅） */
        viewModelScope.launch(Dispatchers.IO) {
            delay(1200)
            // This first check runs whatever autoUpdateSub is set to; only the periodic loop below
            // looks at that setting.
            runCatching { autoRefreshDue() }
            while (isActive) {
                // 6 * 3600 * 1000L is 21,600,000 ms; the last factor is a Long, so the product is
                // computed as a Long.
                delay(6 * 3600 * 1000L)
                if (store.data.value.settings.autoUpdateSub) runCatching { autoRefreshDue() }
            }
        }
        /** 消费 VPN 服务发出的一次性提示，转为 Toast 显示 */
        viewModelScope.launch(Dispatchers.Main) {
            VpnController.state.collect { st ->
                st.notice?.let {
                    // The notice is cleared before the toast is shown, so it is handled once
                    // rather than again on a later state emission that still carries it.
                    VpnController.clearNotice()
                    emitToast(it)
                }
            }
        }
    }

    fun showToast(msg: String) { _toast.value = msg }
    /**
     * Same effect as showToast; kept private for the view model's own messages.
     */
    private fun emitToast(msg: String) { _toast.value = msg }

    fun toggleVpn() = VpnController.toggle()
    fun stopVpn() = VpnController.stop()

    /** 选中节点；当前未连接时发出一次连接请求 */
    fun selectAndUse(node: ProxyNode) {
        VpnController.selectAndUse(node.id, node.name)
        // Only STOPPED bumps the counter; while STARTING, STOPPING or CONNECTED the selection is
        // just passed to the controller.
        if (VpnController.state.value.status == VpnStatus.STOPPED) {
            _connectRequest.value = _connectRequest.value + 1
        }
        emitToast("已选择：${node.name}")
    }

    // ---- 订阅 ----
    suspend fun addSubscription(input: String, name: String): String? = withContext(Dispatchers.IO) {
        val raw = input.trim()
        if (raw.isBlank()) return@withContext "请填写订阅地址，或直接粘贴订阅内容"
        _busy.value = true; _busyText.value = "正在添加订阅…"
        try {
            val isUrl = raw.startsWith("http://") || raw.startsWith("https://")
            if (isUrl) {
                val r = smartFetch(raw)
                // The name comes from the user's input, else the fetched suggestName if it is not
                // blank, else the default title.
                val title = r.suggestName?.takeIf { it.isNotBlank() } ?: "我的机场"
                val sub = store.addSubscription(name.ifBlank { title }, raw)
                applyFetch(sub, r.text, r.headers)
                FileLogger.i("Sub", "订阅「${sub.name}」添加成功")
            } else {
                val sub = store.addSubscription(name.ifBlank { "本地导入" }, "")
                applyFetch(sub, raw, emptyMap())
                val count = store.data.value.nodes.count { it.sourceId == sub.id }
                // A pasted import that yields no nodes is deleted again, whereas a URL
                // subscription is kept even with zero nodes.
                if (count == 0) {
                    store.deleteSubscription(sub.id)
                    return@withContext "未能从粘贴内容中识别到节点，请确认订阅内容完整"
                }
                FileLogger.i("Sub", "本地订阅「${sub.name}」导入成功，节点 $count")
            }
        } catch (e: Exception) {
            FileLogger.e("Sub", "添加订阅失败", e)
            return@withContext e.message ?: "订阅添加失败"
        } finally { _busy.value = false; _busyText.value = "" }
        null
    }

    /**
     * 智能拉取订阅：
     *  - 已连接时：优先经当前节点的本机代理端口 2080 拉取，失败再走智能直连/备用端口；
     *  - 未连接时：直接走 SubscriptionRepo.fetch 的智能直连（跟随系统代理/VPN、DoH 真实 IP、备用端口）。
     */
    private suspend fun smartFetch(url: String): FetchResult {
        val connected = VpnController.state.value.status == VpnStatus.CONNECTED
        // The local proxy port is preferred only when CONNECTED; every other status passes null,
        // so the repo's direct strategies are used.
        val preferProxy = if (connected) SingBoxConfig.MIXED_PORT else null
        FileLogger.i("Sub", if (connected) "获取订阅：优先经当前节点代理，失败再智能直连/备用端口"
            else "获取订阅：智能直连（跟随系统代理/VPN、DoH 真实 IP、备用端口）")
        // A null result becomes an exception whose message depends on the connection state; the
        // callers catch it and return or show that message.
        val result = SubscriptionRepo.fetch(url, preferProxy, null)
                ?: run {
            FileLogger.w("Sub", "订阅获取失败：代理 / 智能直连 / 备用端口均不可用")
            throw Exception(
                if (connected) "当前节点也无法获取该订阅，可切换节点后重试，或粘贴订阅内容离线导入。"
                else "该订阅域名在当前网络可能被深度封锁（DNS 污染或 SNI 阻断），已自动尝试跟随系统代理/VPN、可信 DNS 真实 IP 与备用端口仍失败。"
            )
        }
        FileLogger.i("Sub", "订阅获取成功，${result.text.length} 字节")
        // smartFetch has no silent flag, so this toast also appears during silent refreshes while
        // connected.
        if (connected) emitToast("订阅已更新")
        return result
    }

    suspend fun refreshOne(sub: Subscription, silent: Boolean = false): String? = withContext(Dispatchers.IO) {
        if (sub.url.isBlank()) return@withContext "该订阅没有链接"
        if (!silent) { _busy.value = true; _busyText.value = "刷新「${sub.name}」…" }
        try {
            val r = smartFetch(sub.url)
            applyFetch(sub, r.text, r.headers)
            FileLogger.i("Sub", "订阅「${sub.name}」刷新成功")
            if (!silent) emitToast("「${sub.name}」已更新")
        } catch (e: Exception) {
            FileLogger.e("Sub", "刷新订阅失败：${sub.name}", e)
            if (!silent) emitToast("刷新失败：${e.message}")
            if (!silent) { _busy.value = false; _busyText.value = "" }
            // In silent mode the message is still returned, but refreshAll and autoRefreshDue do
            // not read it.
            return@withContext e.message
        } finally { if (!silent) { _busy.value = false; _busyText.value = "" } }
        null
    }

    /** 解析订阅内容并应用：节点 + 流量/到期信息 + 服务端建议的更新间隔 */
    private fun applyFetch(sub: Subscription, text: String, headers: Map<String, String>) {
        val nodes = NodeParser.parseSubscription(text, sub.id)
        val info = SubInfo.extractInfo(text, headers)
        val serverInterval = headers["profile-update-interval"]?.toIntOrNull()
        // Example: header "24" gives 24 hours, "0" gives 1, and a missing or non-numeric header
        // keeps sub.intervalHours.
        val interval = serverInterval?.coerceAtLeast(1) ?: sub.intervalHours
        store.replaceSubscriptionNodes(sub.id, nodes, info, interval)
        if (nodes.isEmpty()) FileLogger.w("Sub", "订阅「${sub.name}」未解析到节点")
    }

    suspend fun refreshAll() = withContext(Dispatchers.IO) {
        // Subscriptions with a blank url (pasted imports) cannot be fetched again, so they are
        // left out.
        val subs = store.data.value.subscriptions.filter { it.url.isNotBlank() }
        if (subs.isEmpty()) { emitToast("还没有订阅"); return@withContext }
        _busy.value = true; _busyText.value = "刷新全部订阅…"
        // Refreshes run one after another, and a failure does not stop the loop; the final toast
        // is shown whatever the individual results.
        subs.forEach { refreshOne(it, silent = true) }
        _busy.value = false; _busyText.value = ""; emitToast("全部订阅已刷新")
    }

    /** 自动更新：仅更新已到期（超过其更新间隔）的订阅 */
    private suspend fun autoRefreshDue() {
        val now = System.currentTimeMillis()
        val due = store.data.value.subscriptions.filter {
            it.url.isNotBlank() &&
                (it.updatedAt == 0L || now - it.updatedAt > it.intervalHours.coerceAtLeast(1) * 3600_000L)
        }
        due.forEach { refreshOne(it, silent = true) }
        if (due.isNotEmpty()) FileLogger.i("Sub", "自动更新了 ${due.size} 个到期订阅")
    }

    /**
     * Blank names are ignored, and the stored name is trimmed.
     */
    fun renameSubscription(id: String, name: String) { if (name.isNotBlank()) store.renameSubscription(id, name.trim()) }
    fun deleteSubscription(id: String) { store.deleteSubscription(id); emitToast("订阅已删除") }

    // ---- 手动节点 ----
    /**
     * 从配置文件（类 Clash）/ 节点列表 / 分享链接 / 二维码文本中批量导入节点。
     * 单行 http(s) 订阅链接走订阅流程；其余整体交给统一解析器。
     */
    suspend fun importRaw(raw: String): String? = withContext(Dispatchers.IO) {
        val text = raw.trim()
        if (text.isBlank()) return@withContext "内容为空"
        // Counts only non-blank lines, so a single link with blank lines around it still counts as
        // one line.
        val singleLine = text.lineSequence().count { it.trim().isNotEmpty() } == 1
        if (singleLine && (text.startsWith("http://") || text.startsWith("https://"))) {
            // Delegates completely to addSubscription, which sets busy and returns its own result.
            return@withContext addSubscription(text, "")   // 整体是一个订阅链接
        }
        _busy.value = true; _busyText.value = "正在导入配置…"
        try {
            // The source id "manual" groups these nodes with the hand-added ones rather than with
            // any subscription.
            val nodes = NodeParser.parseSubscription(text, "manual")
            if (nodes.isEmpty()) {
                _busy.value = false; _busyText.value = ""
                return@withContext "未能识别出节点（支持 Clash / sing-box 配置或节点链接）"
            }
            nodes.forEach { store.addManualNode(it) }
            FileLogger.i("Node", "配置文件/扫码导入 ${nodes.size} 个节点")
            emitToast("导入了 ${nodes.size} 个节点")
            null
        } catch (e: Exception) {
            FileLogger.e("Node", "配置导入失败", e)
            e.message ?: "导入失败"
        } finally { _busy.value = false; _busyText.value = "" }
    }

    /**
     * Parses one share link and returns null on success; it is not suspending, so it runs on the
     * caller's thread.
     */
    fun addManualNode(link: String): String? {
        val node = NodeParser.parseShareLink(link.trim(), "manual")
            ?: return "无法识别该节点链接（支持 ss / vmess / vless / trojan / hysteria / hysteria2 / tuic / socks / http）"
        store.addManualNode(node)
        FileLogger.i("Node", "手动添加节点：${node.name}")
        emitToast("已添加节点：${node.name}")
        return null
    }

    /** 可视化新建节点：校验后写入；若关键字段不全返回错误文案 */
    fun saveManualNode(node: ProxyNode): String? {
        if (node.server.isBlank()) return "请填写服务器地址"
        if (node.port !in 1..65535) return "请填写正确的端口"
        // A shadowsocks node whose method is "none" needs no password; types not listed here get
        // only the server and port checks.
        when (node.type) {
            "shadowsocks" -> if (node.method != "none" && node.password.isBlank()) return "请填写密码"
            "trojan", "hysteria2", "hysteria" -> if (node.password.isBlank()) return "请填写密码"
            "vless", "vmess", "tuic" -> if (node.uuid.isBlank()) return "请填写 UUID / 用户 ID"
        }
        store.addManualNode(node)
        FileLogger.i("Node", "手动添加节点：${node.name}（${node.type}）")
        emitToast("已添加节点：${node.name}")
        return null
    }

    /** 校验并保存对已有节点的修改；若为当前使用节点且已连接，通知核心应用新配置 */
    fun updateManualNode(node: ProxyNode): String? {
        if (node.server.isBlank()) return "请填写服务器地址"
        if (node.port !in 1..65535) return "请填写正确的端口"
        when (node.type) {
            "shadowsocks" -> if (node.method != "none" && node.password.isBlank()) return "请填写密码"
            "trojan", "hysteria2", "hysteria" -> if (node.password.isBlank()) return "请填写密码"
            "vless", "vmess", "tuic" -> if (node.uuid.isBlank()) return "请填写 UUID / 用户 ID"
        }
        // Read before updateNode; the config is reapplied only if this node is in use and the
        // status is CONNECTED.
        val isCurrent = VpnController.state.value.currentNodeId == node.id
        store.updateNode(node)
        FileLogger.i("Node", "编辑节点：${node.name}（${node.type}）")
        if (isCurrent && VpnController.state.value.status == VpnStatus.CONNECTED) VpnController.applyConfigChanged()
        emitToast("已保存修改：${node.name}")
        return null
    }

    /**
     * Unlike deleteManualNode, this does not check whether the node is in use first.
     */
    fun deleteNode(id: String) = store.deleteNode(id)

    /** 删除手动节点（若正在使用该节点，先断开并等待停止） */
    fun deleteManualNode(node: ProxyNode) {
        viewModelScope.launch(Dispatchers.IO) {
            val vs = VpnController.state.value
            if (vs.currentNodeId == node.id && (vs.status == VpnStatus.CONNECTED || vs.status == VpnStatus.STARTING || vs.status == VpnStatus.STOPPING)) {
                VpnController.stop()
                var t = 0
                // Polls every 150 ms for up to 8000 ms (about 53 polls); the node is deleted after
                // that even if the status never reached STOPPED.
                while (t < 8000 && VpnController.state.value.status != VpnStatus.STOPPED) { delay(150); t += 150 }
            }
            store.deleteNode(node.id)
            FileLogger.i("Node", "删除手动节点：${node.name}")
            emitToast("已删除节点：${node.name}")
        }
    }

    fun testAllLatencies() {
        if (store.data.value.nodes.isEmpty()) { emitToast("没有可测速的节点"); return }
        viewModelScope.launch(Dispatchers.IO) {
            _busy.value = true; _testProgress.value = "正在测速 0/${store.data.value.nodes.size}…"
            try {
                // The controller reports (done, total) as it goes, and each report replaces the
                // progress text; finally clears the text back to null.
                VpnController.testAllLatencies { done, total -> _testProgress.value = "正在测速 $done/$total…" }
                emitToast("测速完成")
            } catch (e: Exception) { FileLogger.e("Test", "测速失败", e); emitToast("测速失败：${e.message}") }
            finally { _busy.value = false; _testProgress.value = null }
        }
    }

    fun testOne(node: ProxyNode) {
        // Runs without busy or progress state, and any exception is not caught here.
        viewModelScope.launch(Dispatchers.IO) { VpnController.testOne(node.id) }
    }

    fun updateSettings(block: (Settings) -> Unit) {
        // The config change is signalled after every settings update, whatever the current VPN
        // status.
        store.updateSettings(block)
        // 设置变更后通知核心重新应用配置
        VpnController.applyConfigChanged()
    }

    /**
     * Stores the new retention period and then prunes the log straight away with the same number
     * of days.
     */
    fun setLogRetention(days: Int) { store.updateSettings { it.logRetentionDays = days }; FileLogger.prune(days) }
}
