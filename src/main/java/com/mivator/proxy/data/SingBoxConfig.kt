/*
 * Turns a list of proxy nodes and the user's rule toggles into one sing-box JSON config string.
 * build removes duplicate nodes and converts each one with nodeToOutbound, which in turn uses
 * tlsBlock and transportBlock. It then appends direct and block outbounds, plus routing rules from
 * RULE_DEFS whose rule-set files exist under rulesDir. Only when nodes exist does it add a urltest
 * group and a selector, which becomes the route's final outbound. The local addLocal helper fills
 * usedSets and localRuleSets, which the rule loop, the route object and the DNS rules all share,
 * so every addLocal call must run before route and dns are built.
 */
package com.mivator.proxy.data

import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 把节点 + 用户设置组装成完整的 sing-box JSON 配置。
 *
 * 拓扑：
 * - 全部节点 + urltest 选择器 + direct/block 出站
 * - route：rule-set 场景分流（rulesDir 下的 local 文件）+ 其余走默认 outbound
 * - dns：local + remote 双 DNS
 * - inbounds：tun + mixed（local HTTP/SOCKS）
 */
object SingBoxConfig {

    /**
     * TAG_DIRECT and TAG_BLOCK are also written as the outbound "type" in build, so their values
     * must stay valid sing-box outbound types as well as tags.
     */
    const val TAG_AUTO = "auto"
    const val TAG_SELECT = "select"
    const val TAG_DIRECT = "direct"
    const val TAG_BLOCK = "block"

    /** sing-box 内置 mixed inbound 端口（HTTP/SOCKS） */
    const val MIXED_PORT = 2080

    /** sing-box Clash API 端口 */
    const val API_PORT = 9090

    /**
     * key must match a key of ruleMap in build; each entry of sets names a rule-set tag looked up
     * as "<tag>.srs" in rulesDir; when privateRule is true, sets is ignored and an ip_is_private
     * rule is emitted instead.
     */
    private data class RuleDef(
        val key: String,
        val sets: List<String>,
        val outbound: String,
        val privateRule: Boolean = false,
    )

    /**
     * Enabled entries become route rules in this list order. blockAds and blockPrivacy share one
     * set, which addLocal registers only once while both rules still reference it.
     */
    private val RULE_DEFS = listOf(
        RuleDef("blockAds", listOf("geosite-category-ads-all"), TAG_BLOCK),
        RuleDef("cnDirect", listOf("geosite-cn", "geoip-cn"), TAG_DIRECT),
        RuleDef("streamingProxy", listOf("geosite-netflix", "geosite-youtube", "geosite-disney"), TAG_SELECT),
        RuleDef("lanDirect", emptyList(), TAG_DIRECT, privateRule = true),
        RuleDef("blockPrivacy", listOf("geosite-category-ads-all"), TAG_BLOCK),
    )

    /**
     * The prefix keeps node tags apart from the fixed tags: a node with id "auto" gets "p-auto",
     * not the urltest tag "auto".
     */
    fun nodeTag(id: String) = "p-$id"

    /**
     * With no nodes, the route ends at direct, no urltest or selector is written, and DNS uses a
     * single local server. selectedId picks the selector default only when it matches a node that
     * is kept.
     */
    fun build(
        nodes: List<ProxyNode>,
        settings: Settings,
        rulesDir: File,
        selectedId: String?,
    ): String {
        // distinctBy keeps the first node for each id and drops later ones, because tags come from
        // ids and must be unique.
        val unique = nodes.distinctBy { it.id }
        val nodeTags = unique.map { nodeTag(it.id) }

        // outbounds
        val outbounds = mutableListOf<JsonObject>()
        // Node outbounds come first, then direct and block; urltest and selector are appended
        // further down, only when nodes exist.
        unique.forEach { outbounds.add(nodeToOutbound(it)) }
        outbounds.add(buildJsonObject { put("type", TAG_DIRECT); put("tag", TAG_DIRECT) })
        outbounds.add(buildJsonObject { put("type", TAG_BLOCK); put("tag", TAG_BLOCK) })

        val localRuleSets = mutableListOf<JsonObject>()
        val ruleArr = mutableListOf<JsonObject>()
        val usedSets = linkedSetOf<String>()

        // 仅当 rulesDir 中存在对应 .srs 文件时才登记 rule-set
        fun addLocal(set: String) {
            // Skipping sets already registered stops a set requested by two rules from appearing
            // twice in route.rule_set.
            if (set in usedSets) return
            val f = File(rulesDir, "$set.srs")
            // A missing file is skipped silently; callers detect this by checking usedSets
            // afterwards.
            if (f.exists()) {
                localRuleSets.add(buildJsonObject {
                    put("type", "local")
                    put("tag", set)
                    put("format", "binary")
                    put("path", f.absolutePath)
                })
                usedSets.add(set)
            }
        }

        // A RuleDef key that is missing here yields null, which the != true check treats as
        // disabled.
        val ruleMap = mapOf(
            "blockAds" to settings.rules.blockAds,
            "cnDirect" to settings.rules.cnDirect,
            "streamingProxy" to settings.rules.streamingProxy,
            "lanDirect" to settings.rules.lanDirect,
            "blockPrivacy" to settings.rules.blockPrivacy,
        )
        RULE_DEFS.forEach { def ->
            if (ruleMap[def.key] != true) return@forEach
            if (def.privateRule) {
                ruleArr.add(buildJsonObject {
                    put("ip_is_private", true)
                    put("outbound", def.outbound)
                })
                return@forEach
            }
            // onEach calls addLocal for every set, then the filter keeps only those whose file was
            // registered. For example, cnDirect with only geoip-cn.srs present gives rule_set
            // ["geoip-cn"]; with neither file present, no rule is added.
            val sets = def.sets.onEach(::addLocal).filter { it in usedSets }
            if (sets.isNotEmpty()) {
                ruleArr.add(buildJsonObject {
                    put("rule_set", buildJsonArray { sets.forEach { add(JsonPrimitive(it)) } })
                    put("outbound", def.outbound)
                })
            }
        }

        // urltest + selector（如有节点）
        val routeFinal = if (nodeTags.isNotEmpty()) {
            outbounds.add(buildJsonObject {
                put("type", "urltest")
                put("tag", TAG_AUTO)
                put("outbounds", buildJsonArray { nodeTags.forEach { add(JsonPrimitive(it)) } })
                put("url", "https://www.google.com/generate_204")
                put("interval", "3m")
                put("tolerance", 150)
                put("idle_timeout", "20m")
            })
            // A null selectedId becomes "p-", which matches no tag unless a node's id is empty. An
            // id such as "x" with no matching node falls back to the first node.
            val chosen = nodeTag(selectedId ?: "")
            val def = if (chosen in nodeTags) chosen else nodeTags.first()
            outbounds.add(buildJsonObject {
                put("type", "selector")
                put("tag", TAG_SELECT)
                // auto is listed first, so the selector can switch between automatic choice and
                // any single node.
                put("outbounds", buildJsonArray { (listOf(TAG_AUTO) + nodeTags).forEach { add(JsonPrimitive(it)) } })
                put("default", def)
            })
            // Traffic that matches no rule goes through the selector when nodes exist; otherwise
            // it goes direct.
            TAG_SELECT
        } else TAG_DIRECT

        // The DNS rule below names geosite-cn, so it is registered even when cnDirect is off. It
        // is added after the rule loop, so rule sets that rules use come first in the list. Without
        // the file, the DNS rule is left out.
        if (nodeTags.isNotEmpty()) addLocal("geosite-cn")

        // Reads localRuleSets after the geosite-cn registration above, so this block must stay
        // below that call or the DNS rule's set would be missing from the route.
        val route = buildJsonObject {
            put("rules", JsonArray(ruleArr))
            put("final", routeFinal)
            put("auto_detect_interface", true)
            put("default_domain_resolver", "local")
            if (localRuleSets.isNotEmpty()) put("rule_set", JsonArray(localRuleSets))
        }

        // With nodes, geosite-cn domains and clash direct mode resolve through "local", and
        // everything else goes to "remote", which reaches its server through the select outbound.
        val dns = if (nodeTags.isNotEmpty()) {
            buildJsonObject {
                put("servers", buildJsonArray {
                    add(buildJsonObject { put("tag", "local"); put("type", "udp"); put("server", "223.5.5.5"); put("server_port", 53) })
                    add(buildJsonObject { put("tag", "local2"); put("type", "udp"); put("server", "119.29.29.29"); put("server_port", 53) })
                    add(buildJsonObject { put("tag", "remote"); put("type", "https"); put("server", "1.1.1.1"); put("detour", TAG_SELECT) })
                    add(buildJsonObject { put("tag", "remote2"); put("type", "https"); put("server", "1.0.0.1"); put("detour", TAG_SELECT) })
                })
                put("rules", buildJsonArray {
                    // Checks usedSets rather than the cnDirect toggle, so this rule appears
                    // whenever the geosite-cn file was found.
                    if ("geosite-cn" in usedSets) add(buildJsonObject { put("rule_set", buildJsonArray { add(JsonPrimitive("geosite-cn")) }); put("server", "local") })
                    add(buildJsonObject { put("clash_mode", "direct"); put("server", "local") })
                })
                put("final", "remote")
                put("strategy", "prefer_ipv4")
            }
        } else {
            // Without nodes there is no selector to route through, so only the single plain-UDP
            // server is configured, with IPv4-only resolution.
            buildJsonObject {
                put("servers", buildJsonArray {
                    add(buildJsonObject { put("tag", "local"); put("type", "udp"); put("server", "223.5.5.5"); put("server_port", 53) })
                })
                put("final", "local")
                put("strategy", "ipv4_only")
            }
        }

        // The tun inbound carries both an IPv4 /30 and an IPv6 /126 address; auto_route and
        // strict_route are always on.
        val tun = buildJsonObject {
            put("type", "tun")
            put("tag", "tun-in")
            put("address", buildJsonArray {
                add(JsonPrimitive("172.19.0.1/30"))
                add(JsonPrimitive("fdfe:dcba:9876::1/126"))
            })
            put("mtu", 1500)
            put("auto_route", true)
            put("strict_route", true)
            put("stack", "gvisor")
            put("endpoint_independent_nat", true)
        }
        // The mixed inbound listens only on loopback, at MIXED_PORT.
        val mixed = buildJsonObject {
            put("type", "mixed"); put("tag", "mixed-in")
            put("listen", "127.0.0.1"); put("listen_port", MIXED_PORT)
        }

        val configObj = buildJsonObject {
            put("log", buildJsonObject { put("level", "info"); put("timestamp", true) })
            put("dns", dns)
            put("inbounds", buildJsonArray { add(tun); add(mixed) })
            put("outbounds", JsonArray(outbounds))
            put("route", route)
            put("experimental", buildJsonObject {
                put("clash_api", buildJsonObject {
                    // The Clash API is bound to loopback on API_PORT.
                    put("external_controller", "127.0.0.1:$API_PORT")
                })
            })
        }

        return configObj.toString()
    }

    // ===== 协议 → sing-box outbound =====

    fun nodeToOutbound(n: ProxyNode): JsonObject = buildJsonObject {
        // n.type is passed through unchanged as the sing-box type. Any type not handled below gets
        // only type, tag, server and server_port.
        val type = n.type
        put("type", type)
        put("tag", nodeTag(n.id))
        put("server", n.server)
        put("server_port", n.port)
        when (type) {
            "shadowsocks" -> {
                // A blank method defaults to aes-256-gcm.
                put("method", n.method.ifBlank { "aes-256-gcm" })
                put("password", n.password)
            }
            "vmess" -> {
                put("uuid", n.uuid); put("security", "auto")
                // alter_id is written only when non-zero.
                if (n.alterId != 0) put("alter_id", n.alterId)
                tlsBlock(n)?.let { put("tls", it) }
                transportBlock(n)?.let { put("transport", it) }
            }
            "vless" -> {
                put("uuid", n.uuid)
                if (n.flow.isNotBlank()) put("flow", n.flow)
                tlsBlock(n)?.let { put("tls", it) }
                transportBlock(n)?.let { put("transport", it) }
            }
            "trojan" -> {
                put("password", n.password)
                // Trojan always gets TLS: when tlsBlock returns null because neither tls nor
                // reality is set, a minimal block is used, with the SNI falling back to the server
                // address.
                put("tls", tlsBlock(n) ?: buildJsonObject { put("enabled", true); put("server_name", n.sni.ifBlank { n.server }) })
                transportBlock(n)?.let { put("transport", it) }
            }
            "hysteria2", "hysteria" -> {
                // Hysteria v1 takes auth_str and a plain obfs password; v2 takes password and a
                // salamander obfs object.
                put(if (type == "hysteria") "auth_str" else "password", n.password)
                put("tls", buildJsonObject { put("enabled", true); put("server_name", n.sni.ifBlank { n.server }); put("insecure", n.insecure) })
                // Zero bandwidth values are left out rather than written as 0.
                if (n.upMbps != 0) put("up_mbps", n.upMbps)
                if (n.downMbps != 0) put("down_mbps", n.downMbps)
                if (n.obfsPassword.isNotBlank())
                    if (type == "hysteria") put("obfs", n.obfsPassword)
                    else put("obfs", buildJsonObject { put("type", "salamander"); put("password", n.obfsPassword) })
            }
            "tuic" -> {
                // A blank uuid falls back to the password.
                put("uuid", n.uuid.ifBlank { n.password })
                put("password", n.password)
                put("tls", buildJsonObject { put("enabled", true); put("server_name", n.sni.ifBlank { n.server }); put("insecure", n.insecure) })
            }
            "anytls" -> {
                put("password", n.password)
                put("tls", buildJsonObject { put("enabled", true); put("server_name", n.sni.ifBlank { n.server }); put("insecure", n.insecure) })
            }
            "shadowtls" -> {
                put("password", n.password)
                put("version", "v3")
                put("tls", buildJsonObject { put("enabled", true); put("server_name", n.sni.ifBlank { n.server }) })
            }
            "ssh" -> {
                // The user is taken from uuid first, then username, then "root".
                put("user", n.uuid.ifBlank { n.username.ifBlank { "root" } })
                put("password", n.password)
            }
            "wireguard" -> {
                // A blank privateKey falls back to the password; a non-blank sni is written as the
                // single local_address entry.
                put("private_key", n.privateKey.ifBlank { n.password })
                if (n.peerPublicKey.isNotBlank()) put("peer_public_key", n.peerPublicKey)
                if (n.sni.isNotBlank()) put("local_address", buildJsonArray { add(JsonPrimitive(n.sni)) })
            }
            "http" -> {
                // Credentials are written only when a username is present; a password without a
                // username is dropped.
                if (n.username.isNotBlank()) { put("username", n.username); put("password", n.password) }
            }
            "socks" -> {
                put("version", "5")
                if (n.username.isNotBlank()) { put("username", n.username); put("password", n.password) }
            }
        }
    }

    private fun tlsBlock(n: ProxyNode): JsonObject? {
        // Returns null unless tls or reality is set; vmess and vless then write no tls key at all.
        if (!n.tls && !n.reality) return null
        return buildJsonObject {
            put("enabled", true)
            put("server_name", n.sni.ifBlank { n.server })
            put("insecure", n.insecure)
            if (n.alpn.isNotBlank()) {
                put("alpn", buildJsonArray {
                    // For example, "h2, http/1.1," gives ["h2", "http/1.1"]: blank parts are
                    // dropped and the rest are trimmed.
                    n.alpn.split(",").filter { it.isNotBlank() }.forEach { add(it.trim()) }
                })
            }
            // uTLS with the chrome fingerprint is always enabled whenever a TLS block is built.
            put("utls", buildJsonObject { put("enabled", true); put("fingerprint", "chrome") })
            // A reality node without a public key gets the plain TLS block, with no reality
            // section.
            if (n.reality && n.realityPbk.isNotBlank()) {
                put("reality", buildJsonObject {
                    put("enabled", true)
                    put("public_key", n.realityPbk)
                    if (n.realitySid.isNotBlank()) put("short_id", n.realitySid)
                })
            }
        }
    }

    /**
     * The transport name is matched case-insensitively; "h2" and "http" both map to the http
     * transport, and blank or unknown names return null, so no transport key is written.
     */
    private fun transportBlock(n: ProxyNode): JsonObject? = when (n.transport.lowercase()) {
        "ws" -> buildJsonObject {
            // A blank path defaults to "/".
            put("type", "ws"); put("path", n.path.ifBlank { "/" })
            if (n.hostHeader.isNotBlank()) put("headers", buildJsonObject { put("Host", n.hostHeader) })
        }
        "grpc" -> buildJsonObject { put("type", "grpc"); put("service_name", n.path) }
        "h2", "http" -> buildJsonObject {
            put("type", "http")
            if (n.hostHeader.isNotBlank()) put("host", buildJsonArray { add(n.hostHeader) })
            put("path", n.path.ifBlank { "/" })
        }
        "quic" -> buildJsonObject { put("type", "quic") }
        else -> null
    }
}
