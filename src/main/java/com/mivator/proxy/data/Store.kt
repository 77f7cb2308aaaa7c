/*
 * Store keeps the app's subscriptions, nodes and settings as one AppData snapshot in a StateFlow,
 * backed by a JSON file. load fills the snapshot from disk. The mutators route through update,
 * which clones the snapshot, applies the change, optionally writes it, then publishes the copy.
 * Delay results skip the disk until persistDelays writes the whole current snapshot. The query
 * helpers read whatever snapshot is current.
 */
package com.mivator.proxy.data

import android.content.Context
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * JSON 本地存储（filesDir/profiles.json）。
 * StateFlow 持有快照，所有变更走 update {} 在副本上修改生成新快照，默认立即写盘。
 * 延迟测试写入走 persist=false，之后由 persistDelays() 统一写盘。
 */
class Store(context: Context) {
    private val file = File(context.filesDir, "profiles.json")
    /**
     * ignoreUnknownKeys lets a file carrying fields AppData lacks still decode; encodeDefaults
     * writes every field even when it equals its default.
     */
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true; encodeDefaults = true }

    private val _data = MutableStateFlow(AppData())
    val data: StateFlow<AppData> = _data.asStateFlow()

    @Synchronized
    fun load() {
        try {
            if (file.exists()) {
                val text = file.readText(Charsets.UTF_8)
                // A blank file keeps the default AppData. A parse failure keeps the current data,
                // logs, and copies the file to profiles.json.bak so the next save cannot erase it.
                if (text.isNotBlank()) _data.value = json.decodeFromString(AppData.serializer(), text)
            }
        } catch (e: Exception) {
            FileLogger.e("Store", "加载 profiles.json 失败", e)
            runCatching { file.copyTo(File(file.path + ".bak"), overwrite = true) }
        }
    }

    /**
     * The lists are copied so a block mutates new containers, not the published snapshot; each
     * Subscription and ProxyNode is copied with data-class copy, which is shallow apart from the
     * rebuilt info list.
     */
    private fun clone(d: AppData): AppData = d.copy(
        subscriptions = d.subscriptions.map { it.copy(info = it.info.toMutableList()) }.toMutableList(),
        nodes = d.nodes.map { it.copy() }.toMutableList(),
        settings = d.settings.copy(rules = d.settings.rules.copy()),
    )

    /** 生成新快照 → 按需写盘（失败只记日志）→ 写入 StateFlow。 */
    @Synchronized
    private fun update(persist: Boolean = true, block: (AppData) -> Unit) {
        // Because StateFlow drops values equal to the current one, a block that changes nothing
        // publishes no new emission, though the file is still rewritten.
        val copy = clone(_data.value)
        block(copy)
        if (persist) {
            try {
                file.writeText(json.encodeToString(AppData.serializer(), copy), Charsets.UTF_8)
            } catch (e: Exception) {
                FileLogger.e("Store", "保存 profiles.json 失败", e)
            }
        }
        // The copy is published even when the write failed, so memory can hold changes the file
        // lacks until a later save succeeds.
        _data.value = copy
    }

    @Synchronized
    private fun writeCurrent() {
        try {
            file.writeText(json.encodeToString(AppData.serializer(), _data.value), Charsets.UTF_8)
        } catch (e: Exception) {
            FileLogger.e("Store", "保存 profiles.json 失败", e)
        }
    }

    private fun now() = System.currentTimeMillis()

    /**
     * For example, the UUID's dashes are removed and its first 12 hex characters kept, giving a
     * 13-character id such as "s" plus 12 hex digits.
     */
    private fun genId(): String = "s" + UUID.randomUUID().toString().replace("-", "").take(12)

    // ---- 订阅 ----
    fun addSubscription(name: String, url: String): Subscription {
        val s = Subscription(
            id = genId(),
            name = name.ifBlank { "未命名机场" },
            url = url.trim(),
            updatedAt = 0,
        )
        update { it.subscriptions.add(s) }
        return s
    }

    fun renameSubscription(id: String, name: String) {
        update { d -> d.subscriptions.find { it.id == id }?.let { it.name = name } }
    }

    fun deleteSubscription(id: String) {
        update { d ->
            d.subscriptions.removeAll { it.id == id }
            d.nodes.removeAll { it.sourceId == id }
            // When the removed subscription owned the selected node, no remaining node matches, so
            // the selection is cleared.
            if (d.nodes.none { it.id == d.settings.selectedNodeId }) d.settings.selectedNodeId = ""
        }
    }

    /** 同时更新机场的 info/updatedAt/nodeCount 和其节点，单次写盘 */
    fun replaceSubscriptionNodes(subId: String, nodes: List<ProxyNode>, info: List<String>, intervalHours: Int) {
        // Removing the old nodes, adding the new ones and updating the subscription in one block
        // costs a single write.
        update { d ->
            d.nodes.removeAll { it.sourceId == subId }
            d.nodes.addAll(nodes)
            d.subscriptions.find { it.id == subId }?.let {
                it.info = info.toMutableList()
                it.updatedAt = now()
                it.nodeCount = nodes.size
                // An intervalHours of 0 or less keeps the subscription's existing interval.
                if (intervalHours > 0) it.intervalHours = intervalHours
            }
        }
    }

    fun touchSubscription(subId: String) {
        update { d -> d.subscriptions.find { it.id == subId }?.let { it.updatedAt = now() } }
    }

    // ---- 节点 ----
    fun addManualNode(node: ProxyNode) {
        // The caller's node object itself is given a 12-hex id with no "s" prefix and is tagged
        // "manual", the tag manualNodes filters on.
        node.id = UUID.randomUUID().toString().replace("-", "").take(12)
        node.sourceId = "manual"
        update { it.nodes.add(node) }
    }

    fun updateNode(node: ProxyNode) {
        update { d ->
            val idx = d.nodes.indexOfFirst { it.id == node.id }
            // An unknown id leaves the list unchanged.
            if (idx >= 0) d.nodes[idx] = node
        }
    }

    fun deleteNode(id: String) {
        update { d ->
            d.nodes.removeAll { it.id == id }
            if (d.settings.selectedNodeId == id) d.settings.selectedNodeId = ""
        }
    }

    fun setDelay(id: String, ms: Int) {
        // With persist=false the delay lives only in memory and is lost if the process ends before
        // persistDelays runs.
        update(persist = false) { d -> d.nodes.find { it.id == id }?.let { it.delayMs = ms } }
    }

    fun persistDelays() = writeCurrent()

    fun selectNode(id: String) {
        update { it.settings.selectedNodeId = id }
    }

    fun updateSettings(block: (Settings) -> Unit) {
        update { block(it.settings) }
    }

    /**
     * Returns null when nothing is selected or the selected id matches no node.
     */
    fun selectedNode(): ProxyNode? = _data.value.nodes.find { it.id == _data.value.settings.selectedNodeId }
    fun nodesOf(subId: String): List<ProxyNode> = _data.value.nodes.filter { it.sourceId == subId }
    fun manualNodes(): List<ProxyNode> = _data.value.nodes.filter { it.sourceId == "manual" }

    fun refresh() {}
}
