/*
 * Singleton that the UI calls to start, stop and switch the proxy. The foreground service reports
 * the authoritative status back through onStarting, onStarted, onStopped, onError and onTraffic,
 * and these callbacks all write one StateFlow. A node switch takes one of three paths: a Clash API
 * select when both cores are sing-box, a reload when that select fails, or a stop-then-start cycle
 * when the cores differ. The latency tests start the proxy temporarily if it is not connected,
 * wait for the status by polling the state, and stop it again afterwards. init must run first,
 * because several members read the lateinit app without checking it.
 */
package com.mivator.proxy.core

import android.content.Context
import android.content.Intent
import android.net.VpnService

import com.mivator.proxy.App
import com.mivator.proxy.data.FileLogger
import com.mivator.proxy.data.SingBoxConfig
import com.mivator.proxy.data.XrayConfig

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * UI ↔ 前台 Service 之间的统一入口（单例）。
 *
 * · 状态由前台 Service 经 onStarting/onStarted/onStopped/onError 回写
 * · 同为 sing-box 内核时节点切换走 Clash API 热切换，失败时 reload()；跨内核则重启代理
 */
object VpnController {

    /**
     * Set by init. start and stop return early while it is unset, and any other member that reads
     * it before init throws, because it is lateinit.
     */
    private lateinit var app: App

    fun init(context: Context) { app = context.applicationContext as App }

    /**
     * Launched blocks run on the main thread, and run at once when the caller is already on it.
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _state = MutableStateFlow(VpnState())
    val state: StateFlow<VpnState> = _state.asStateFlow()

    /**
     * STOPPING counts as running, so toggle during a stop calls stop, which ignores the request.
     * ERROR and STOPPED are not running, so start is allowed from ERROR.
     */
    val isRunning: Boolean
        get() = _state.value.status == VpnStatus.CONNECTED ||
                _state.value.status == VpnStatus.STARTING ||
                _state.value.status == VpnStatus.STOPPING

    /** 返回 VPN 授权 Intent（null 表示已授权）。 */
    fun prepareIntent(context: Context): IntentShim? =
        VpnService.prepare(context)?.let { IntentShim(it) }

    fun start() {
        // start does not set STARTING itself; it waits for the service's onStarting callback.
        if (!::app.isInitialized || isRunning) return
        // With an empty node list the service is never contacted and the state goes to ERROR with
        // a message.
        if (app.store.data.value.nodes.isEmpty()) {
            _state.value = _state.value.copy(
                status = VpnStatus.ERROR,
                error = "还没有可用节点，请先添加订阅或手动添加节点",
            )
            FileLogger.w("Ctrl", "启动被阻止：当前没有任何节点")
            return
        }
        XingVpnService.start(app)
    }

    fun stop() {
        if (!::app.isInitialized) return
        val cur = _state.value.status
        // Repeated stop requests are ignored, but a stop from ERROR is still sent to the service.
        if (cur == VpnStatus.STOPPED || cur == VpnStatus.STOPPING) return
        // STOPPING is set optimistically here; onStopped later replaces the whole state.
        _state.value = _state.value.copy(status = VpnStatus.STOPPING, error = null)
        FileLogger.i("Ctrl", "正在停止代理…")
        XingVpnService.stop(app)
    }

    fun toggle() { if (isRunning) stop() else start() }

    /**
     * 切换到指定节点。已连接时：同为 sing-box 内核则经 Clash API 热切换，否则重启代理。
     */
    fun selectAndUse(nodeId: String, nodeName: String) {
        // The selection is stored even when the proxy is not connected.
        app.store.selectNode(nodeId)
        // 切换节点时停止 autoSync，避免其覆盖刚选的节点
        autoSyncJob?.cancel()
        _state.value = _state.value.copy(
            currentNodeId = nodeId,
            currentNodeName = nodeName,
            autoMode = false,
            error = null,
        )
        // When not connected, only the store and the state change.
        if (_state.value.status != VpnStatus.CONNECTED) return

        // A node id that is not in the store defaults to "singbox". Example: current core "xray"
        // with a sing-box node fails the check below, so the proxy restarts.
        val nodeCore = app.store.data.value.nodes
            .firstOrNull { it.id == nodeId }?.let { XrayConfig.coreOf(it) } ?: "singbox"
        val curCore = _state.value.currentCore

        if (curCore != "singbox" || nodeCore != "singbox") {
            FileLogger.i("Ctrl", "切换内核（$curCore → $nodeCore），重启代理…")
            restartForSwitch()
            return
        }
        // On success it refreshes the notification and probes the node; on failure it falls back
        // to a service reload.
        scope.launch(Dispatchers.IO) {
            val tag = SingBoxConfig.nodeTag(nodeId)
            val ok = ClashApi.select(tag)
            if (ok) {
                FileLogger.i("Ctrl", "已热切换到节点：$nodeName")
                XingVpnService.refreshNotification(app)
                verifyNodeReachable(nodeId, nodeName)
                return@launch
            }
            FileLogger.w("Ctrl", "API 热切换失败，改用热重载")
            XingVpnService.reload(app)
        }
    }

    /**
     * Polls up to 10 s for STOPPED before starting again. On timeout the proxy stays stopped.
     * awaitStatus suspends via delay, so the main thread is not blocked.
     */
    private fun restartForSwitch() {
        scope.launch {
            XingVpnService.stop(app)
            if (awaitStatus(VpnStatus.STOPPED, 10_000)) XingVpnService.start(app)
            else FileLogger.w("Ctrl", "停止超时，放弃重启切换")
        }
    }

    /** 配置变更后，已连接时热重载 */
    fun applyConfigChanged() {
        if (_state.value.status == VpnStatus.CONNECTED) XingVpnService.reload(app)
    }

    // ---------------- Service 回调（权威状态）----------------

    fun onStarting() {
        // Cancelled so that a poll loop from the previous session cannot overwrite the new node.
        // Rates and connections reset, while the totals are kept by copy.
        autoSyncJob?.cancel()
        _state.value = _state.value.copy(
            status = VpnStatus.STARTING,
            autoMode = false,
            upRate = 0, downRate = 0, connections = 0,
            error = null,
        )
    }

    /**
     * A null nodeId means automatic selection: autoMode becomes true and the auto group is polled.
     */
    fun onStarted(nodeId: String?, nodeName: String, core: String) {
        _state.value = _state.value.copy(
            status = VpnStatus.CONNECTED,
            currentNodeId = nodeId,
            currentNodeName = nodeName,
            currentCore = core,
            autoMode = nodeId == null,
            error = null,
        )
        // 自动选择时同步 auto 组当前选中的节点
        if (nodeId == null) startAutoSync() else {
            autoSyncJob?.cancel()
            // 手动选择的节点：探测连通性，只提示不断开
            if (core == "xray") verifyXrayReachable(nodeId, nodeName)
            else verifyNodeReachable(nodeId, nodeName)
        }
    }

    fun onStopped() {
        autoSyncJob?.cancel()
        // A fresh VpnState clears node, core, traffic and error; only the notice survives.
        _state.value = VpnState(status = VpnStatus.STOPPED, notice = _state.value.notice)
    }

    fun onError(msg: String) {
        _state.value = _state.value.copy(status = VpnStatus.ERROR, error = msg)
    }

    fun clearNotice() { _state.value = _state.value.copy(notice = null) }

    /**
     * 节点连通性探测：通过 Clash API delay 探测，失败只提示不断开。
     */
    private fun verifyNodeReachable(nodeId: String, nodeName: String) {
        // Waits up to 20 tries of 300 ms for the Clash API to answer, then probes regardless.
        scope.launch(Dispatchers.IO) {
            for (i in 0 until 20) {
                if (ClashApi.version() != null) break
                delay(300)
            }
            val tag = SingBoxConfig.nodeTag(nodeId)
            val probeUrls = listOf(
                "https://www.gstatic.com/generate_204",
                "https://cp.cloudflare.com/generate_204",
                "https://www.google.com/generate_204",
            )
            // any stops at the first URL with a non-negative delay, so the worst case is three
            // 6000 ms probes.
            val reachable = probeUrls.any { ClashApi.delay(tag, it, 6000) >= 0 }
            // The notice is skipped if the proxy stopped or another node became current meanwhile,
            // so a stale result never warns about the wrong node.
            if (reachable || _state.value.status != VpnStatus.CONNECTED || _state.value.currentNodeId != nodeId) return@launch
            FileLogger.w("Ctrl", "节点「$nodeName」连通性探测未通过（保持连接，仅提示）")
            _state.value = _state.value.copy(
                notice = "节点「$nodeName」可能无法连接，请留意",
            )
        }
    }

    /** Xray 节点的连通性探测。用途同 verifyNodeReachable。 */
    private fun verifyXrayReachable(nodeId: String, nodeName: String) {
        scope.launch(Dispatchers.IO) {
            val probeUrls = listOf(
                "https://www.gstatic.com/generate_204",
                "https://cp.cloudflare.com/generate_204",
                "https://www.google.com/generate_204",
            )
            // Uses XrayCore.measureDelay without a node tag and with no API wait loop.
            val reachable = probeUrls.any { XrayCore.measureDelay(it) >= 0 }
            if (reachable || _state.value.status != VpnStatus.CONNECTED || _state.value.currentNodeId != nodeId) return@launch
            FileLogger.w("Ctrl", "节点「$nodeName」连通性探测未通过（保持连接，仅提示）")
            _state.value = _state.value.copy(
                notice = "节点「$nodeName」可能无法连接，请留意",
            )
        }
    }

    // 自动选择模式：每 2s 轮询 auto 组当前选中的节点并同步到状态
    private fun startAutoSync() {
        autoSyncJob?.cancel()
        // Cancelling first keeps at most one poll loop alive.
        autoSyncJob = scope.launch(Dispatchers.IO) {
            // 等 Clash API 真正可达
            for (i in 0 until 20) {
                if (ClashApi.version() != null) break
                delay(300)
            }
            // 切到 auto 组并触发一次测速
            runCatching { ClashApi.select("auto") }
            runCatching { ClashApi.groupDelay("auto") }
            if (!isActive) return@launch
            delay(2_000)
            while (isActive) {
                // Writes only when the tag differs. Example: the current id's tag equals
                // memberTag, so nothing is written.
                val memberTag = ClashApi.autoSelection()
                val curId = _state.value.currentNodeId
                if (memberTag != null &&
                    (curId == null || SingBoxConfig.nodeTag(curId) != memberTag)
                ) {
                    // A tag that matches no stored node gives a null id and the raw tag as name.
                    // curId then stays null, so the same write and notification refresh repeat
                    // every 2 s.
                    val n = app.store.data.value.nodes.firstOrNull { SingBoxConfig.nodeTag(it.id) == memberTag }
                    // update applies the copy atomically, so a concurrent stop or traffic write is
                    // not lost.
                    _state.update {
                        it.copy(
                            currentNodeId = n?.id,
                            currentNodeName = n?.name ?: memberTag,
                        )
                    }
                    XingVpnService.refreshNotification(app)
                }
                delay(2_000)
            }
        }
    }
    /**
     * Cancelled by selectAndUse, onStarting, onStopped and a manual onStarted.
     */
    private var autoSyncJob: Job? = null

    fun onTraffic(upRate: Long, downRate: Long, upTotal: Long, downTotal: Long, conns: Int) {
        // update keeps this write from overwriting a concurrent auto-sync copy.
        _state.update {
            it.copy(
                upRate = upRate,
                downRate = downRate,
                upTotal = upTotal,
                downTotal = downTotal,
                connections = conns,
            )
        }
    }

    /**
     * 批量测延迟。已 CONNECTED 则直接测；否则临时启动代理，等到 CONNECTED 后测，测完再停止。
     *
     * @param onProgress (done, total)，每测完一个节点回调一次
     */
    suspend fun testAllLatencies(onProgress: (done: Int, total: Int) -> Unit = { _, _ -> }) {
        // A snapshot of the nodes, so total and results match the list at call time.
        val nodes = app.store.data.value.nodes
        if (nodes.isEmpty()) return
        // Decides whether the finally block stops a proxy this call started.
        val wasConnected = _state.value.status == VpnStatus.CONNECTED
        var ready = wasConnected
        try {
            if (!ready) {
                XingVpnService.start(app)
                ready = awaitStatus(VpnStatus.CONNECTED, 20_000)
            }
            if (ready) {
                coroutineScope {
                    // At most 4 nodes are probed at once.
                    val semaphore = Semaphore(4)
                    // Probes finish on several IO threads at once, so the count is atomic.
                    val done = AtomicInteger()
                    val probe = listOf(
                        "http://www.gstatic.com/generate_204",
                        "http://cp.cloudflare.com/generate_204",
                    )
                    nodes.map { node ->
                        async(Dispatchers.IO) {
                            semaphore.acquire()
                            try {
                                // Each URL is tried twice and the minimum is kept; the second URL
                                // is tried only if the first gave nothing. Example: 120 and 95
                                // give 95. With no result the node gets -2.
                                var best = -1
                                for (url in probe) {
                                    repeat(2) {
                                        val d = ClashApi.delay(SingBoxConfig.nodeTag(node.id), url, 8000)
                                        if (d >= 0 && (best < 0 || d < best)) best = d
                                    }
                                    if (best >= 0) break   // 任一 URL 测通即停止
                                }
                                app.store.setDelay(node.id, if (best >= 0) best else -2)
                            } finally { semaphore.release() }
                            // Called from IO threads, possibly concurrently, after the permit is
                            // released.
                            onProgress(done.incrementAndGet(), nodes.size)
                            app.store.refresh()
                        }
                    }.awaitAll()
                }
            }
        } finally {
            // Runs on success, failure or cancellation, and stops only a proxy this call started.
            if (!wasConnected) {
                XingVpnService.stop(app)
                awaitStatus(VpnStatus.STOPPED, 10_000)
            }
        }
        // If CONNECTED was never reached, nothing is persisted.
        if (!ready) return
        app.store.persistDelays()
        app.store.refresh()
    }

    /**
     * 等待状态变为 target
     * @return true 表示在超时前到达；false 表示超时
     */
    private suspend fun awaitStatus(target: VpnStatus, timeoutMs: Long): Boolean {
        // nanoTime is monotonic. Polls every 150 ms, so a 10_000 ms timeout is about 67 checks.
        val start = System.nanoTime()
        while (_state.value.status != target) {
            val elapsed = (System.nanoTime() - start) / 1_000_000
            if (elapsed > timeoutMs) return false
            delay(150)
        }
        return true
    }

    /** 单节点测延迟（已 CONNECTED 则直接测，否则临时起停） */
    suspend fun testOne(nodeId: String): Int {
        // An unknown node returns -2 without starting anything.
        app.store.data.value.nodes.firstOrNull { it.id == nodeId } ?: return -2
        val wasConnected = _state.value.status == VpnStatus.CONNECTED
        var ready = wasConnected
        try {
            if (!ready) {
                XingVpnService.start(app)
                ready = awaitStatus(VpnStatus.CONNECTED, 20_000)
            }
            // Returning here still runs the finally block, which stops the temporarily started
            // proxy.
            if (!ready) return -2
            var best = -1
            for (url in listOf(
                "http://www.gstatic.com/generate_204",
                "http://cp.cloudflare.com/generate_204",
            )) {
                repeat(2) {
                    val d = ClashApi.delay(SingBoxConfig.nodeTag(nodeId), url, 8000)
                    if (d >= 0 && (best < 0 || d < best)) best = d
                }
                if (best >= 0) break
            }
            // Failure is stored as -2, as in the batch test.
            val r = if (best >= 0) best else -2
            app.store.setDelay(nodeId, r)
            app.store.persistDelays(); app.store.refresh()
            return r
        } finally {
            if (!wasConnected) { XingVpnService.stop(app); awaitStatus(VpnStatus.STOPPED, 10_000) }
        }
    }

    /**
     * Holds the Intent returned by VpnService.prepare.
     */
    class IntentShim(val intent: Intent)
}
