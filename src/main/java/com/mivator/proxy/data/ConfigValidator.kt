/*
 * Builds a config from the remaining nodes and checks it with Libbox; on each failure it drops the
 * node whose outbound index the error names, until the check passes or no nodes remain.
 */
package com.mivator.proxy.data

import io.nekohasekai.libbox.Libbox
import java.io.File

/**
 * 配置自动修剪：用 Libbox.checkConfig 校验生成的配置，
 * 按错误文案中的 outbound[N] 下标逐个剔除无效节点。
 */
object ConfigValidator {
    private val outboundIdx = Regex("""outbound\[(\d+)]""")

    /** 返回 (保留节点, 被剔除节点)；无法定位到具体节点的错误直接抛出。 */
    fun prune(
        nodes: List<ProxyNode>,
        settings: Settings,
        rulesDir: File,
        selectedId: String?,
    ): Pair<List<ProxyNode>, List<ProxyNode>> {
        val kept = ArrayList(nodes.distinctBy { it.id })
        val excluded = mutableListOf<ProxyNode>()
        var guard = 0
        // The guard caps the loop at nodes.size + 1 builds; if every node is removed, kept comes
        // back empty and excluded holds them all.
        while (kept.isNotEmpty() && guard++ <= nodes.size) {
            val json = SingBoxConfig.build(kept, settings, rulesDir, selectedId)
            try {
                Libbox.checkConfig(json)
                return kept to excluded
            } catch (e: Exception) {
                val msg = e.message ?: e.toString()
                val idx = outboundIdx.find(msg)?.groupValues?.get(1)?.toIntOrNull()
                // N is used directly as a position in kept, so outbound[2] removes the third
                // remaining node.
                if (idx == null || idx !in kept.indices) {
                    FileLogger.e("校验", "配置错误且无法定位到具体节点：$msg")
                    throw e
                }
                val bad = kept.removeAt(idx)
                excluded.add(bad)
                FileLogger.w("校验", "节点「${bad.name}」配置无效，已自动跳过：$msg")
            }
        }
        return kept to excluded
    }
}
