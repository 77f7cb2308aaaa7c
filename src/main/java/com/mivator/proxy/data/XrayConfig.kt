/*
 * Turns a list of ProxyNode entries into one xray JSON configuration string, and separately
 * reports which core a service should start through effectiveCore. build removes duplicate ids and
 * keeps only the nodes that coreOf assigns to xray. It converts each one with nodeToOutbound,
 * which calls streamSettings for the transport and security block, then appends the fixed direct
 * and block outbounds. Routing sends private ranges to direct and everything else to one final tag
 * derived from the selected id. Outbound tags and routing rules both go through nodeTag, so they
 * always agree.
 */
package com.mivator.proxy.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * 把节点列表生成一份完整的 xray 配置 JSON。
 */
object XrayConfig {

    /**
     * These are the tags of the two fixed outbounds that build appends after the node outbounds.
     * The routing rules name them by these same constants.
     */
    const val TAG_DIRECT = "direct"
    const val TAG_BLOCK = "block"

    /** 本地/私有网段保持直连 */
    private val PRIVATE_IPS = listOf(
        "10.0.0.0/8", "100.64.0.0/10", "127.0.0.0/8", "169.254.0.0/16",
        "172.16.0.0/12", "192.168.0.0/16", "224.0.0.0/4", "255.255.255.255/32",
        "::1/128", "fc00::/7", "fe80::/10",
    )

    /**
     * The prefix keeps node tags apart from the fixed tags: a node whose id is direct gets
     * p-direct, never direct.
     */
    fun nodeTag(id: String) = "p-$id"

    /** 一个节点用哪个内核承载：目前全部走 sing-box。 */
    fun coreOf(n: ProxyNode): String = CORE_SINGBOX

    /** 选中节点所用内核（服务要起哪一个）。无选中/旧 id → 第一个节点。 */
    fun effectiveCore(nodes: List<ProxyNode>, selectedId: String?): String {
        // Falls back to the first node when selectedId is null or matches no node. An empty list
        // yields null here and the default core on the next line.
        val node = nodes.find { it.id == selectedId } ?: nodes.firstOrNull()
        return node?.let { coreOf(it) } ?: CORE_SINGBOX
    }

    const val CORE_XRAY = "xray"
    const val CORE_SINGBOX = "singbox"

    /**
     * Reality is checked before tls in the when below, so a node with both flags set gets only
     * realitySettings.
     */
    private fun streamSettings(node: ProxyNode): JsonObject {
        // A blank transport becomes tcp, and lowercasing lets a value such as WS or GRPC reach the
        // matching branch of the second when.
        val network = node.transport.lowercase().ifBlank { "tcp" }
        // An empty SNI falls back to the server address, so serverName is always a non-blank value
        // when the server is set.
        val serverName = node.sni.ifBlank { node.server }
        return buildJsonObject {
            put("network", network)
            when {
                node.reality -> {
                    put("security", "reality")
                    putJsonObject("realitySettings") {
                        put("fingerprint", "chrome")
                        put("serverName", serverName)
                        put("publicKey", node.realityPbk)
                        put("shortId", node.realitySid)
                    }
                }
                node.tls -> {
                    put("security", "tls")
                    putJsonObject("tlsSettings") {
                        put("serverName", serverName)
                        // allowInsecure is written only when true, so secure nodes carry no such
                        // key at all.
                        if (node.insecure) put("allowInsecure", true)
                        // xhttp/splithttp/h2 传输带上 alpn ["h2", "http/1.1"]
                        if (network in setOf("xhttp", "splithttp", "h2")) {
                            putJsonArray("alpn") { add("h2"); add("http/1.1") }
                        }
                    }
                }
                else -> put("security", "none")
            }
            // Only ws, grpc, h2, xhttp and splithttp get a settings object. tcp and any other
            // network value produce just network and security.
            when (network) {
                "ws" -> putJsonObject("wsSettings") {
                    put("path", node.path.ifBlank { "/" })
                    if (node.hostHeader.isNotBlank()) {
                        putJsonObject("headers") { put("Host", node.hostHeader) }
                    }
                }
                "grpc" -> putJsonObject("grpcSettings") {
                    // Unlike the other transports, grpc has no default for a blank path, so the
                    // serviceName can be empty.
                    put("serviceName", node.path)
                }
                "h2" -> putJsonObject("httpSettings") {
                    put("path", node.path.ifBlank { "/" })
                    // For h2 the host is a one-element array, while xhttp and splithttp below take
                    // host as a plain string.
                    if (node.hostHeader.isNotBlank()) putJsonArray("host") { add(node.hostHeader) }
                }
                "xhttp" -> putJsonObject("xhttpSettings") {
                    put("path", node.path.ifBlank { "/" })
                    put("mode", "auto")
                    if (node.hostHeader.isNotBlank()) put("host", node.hostHeader)
                }
                "splithttp" -> putJsonObject("splithttpSettings") {
                    put("path", node.path.ifBlank { "/" })
                    if (node.hostHeader.isNotBlank()) put("host", node.hostHeader)
                }
            }
        }
    }

    /** 把一个节点转成 xray outbound 对象；不支持的协议返回 null。 */
    fun nodeToOutbound(n: ProxyNode): JsonObject? {
        // This is built before the protocol is checked and attached after the protocol block, so
        // streamSettings is the last key of every returned outbound.
        val streamSettings = streamSettings(n)
        return buildJsonObject {
            put("tag", nodeTag(n.id))
            // Matching is exact and case-sensitive. Any other type, for example VLESS in capitals,
            // leaves through return null, and build then skips the node.
            when (n.type) {
                "vless" -> {
                    put("protocol", "vless")
                    putJsonObject("settings") {
                        putJsonArray("vnext") {
                            add(buildJsonObject {
                                put("address", n.server)
                                put("port", n.port)
                                putJsonArray("users") {
                                    add(buildJsonObject {
                                        put("id", n.uuid)
                                        put("encryption", "none")
                                        // flow is included only when non-blank, so nodes without
                                        // it send just id and encryption.
                                        if (n.flow.isNotBlank()) put("flow", n.flow)
                                    })
                                }
                            })
                        }
                    }
                }
                "vmess" -> {
                    put("protocol", "vmess")
                    putJsonObject("settings") {
                        putJsonArray("vnext") {
                            add(buildJsonObject {
                                put("address", n.server)
                                put("port", n.port)
                                putJsonArray("users") {
                                    add(buildJsonObject {
                                        put("id", n.uuid)
                                        // alterId is copied from the node as is, and the cipher
                                        // choice is left to auto.
                                        put("alterId", n.alterId)
                                        put("security", "auto")
                                    })
                                }
                            })
                        }
                    }
                }
                "trojan" -> {
                    put("protocol", "trojan")
                    putJsonObject("settings") {
                        putJsonArray("servers") {
                            add(buildJsonObject {
                                put("address", n.server)
                                put("port", n.port)
                                put("password", n.password)
                            })
                        }
                    }
                }
                "shadowsocks" -> {
                    put("protocol", "shadowsocks")
                    putJsonObject("settings") {
                        putJsonArray("servers") {
                            add(buildJsonObject {
                                put("address", n.server)
                                put("port", n.port)
                                // A blank method falls back to aes-256-gcm. The password is passed
                                // through unchanged, even when empty.
                                put("method", n.method.ifBlank { "aes-256-gcm" })
                                put("password", n.password)
                            })
                        }
                    }
                }
                "socks" -> {
                    put("protocol", "socks")
                    putJsonObject("settings") {
                        putJsonArray("servers") {
                            add(buildJsonObject {
                                put("address", n.server)
                                put("port", n.port)
                                // The users array appears only when a username is set. A password
                                // without a username is not sent for socks, and the same holds for
                                // http below.
                                if (n.username.isNotBlank()) {
                                    putJsonArray("users") {
                                        add(buildJsonObject {
                                            put("user", n.username)
                                            put("pass", n.password)
                                        })
                                    }
                                }
                            })
                        }
                    }
                }
                "http" -> {
                    put("protocol", "http")
                    putJsonObject("settings") {
                        putJsonArray("servers") {
                            add(buildJsonObject {
                                put("address", n.server)
                                put("port", n.port)
                                if (n.username.isNotBlank()) {
                                    putJsonArray("users") {
                                        add(buildJsonObject {
                                            put("user", n.username)
                                            put("pass", n.password)
                                        })
                                    }
                                }
                            })
                        }
                    }
                }
                else -> return null
            }
            put("streamSettings", streamSettings)
        }
    }

    /**
     * 生成完整配置。
     * @param selectedId 当前选中节点 id；路由的 final 指向它的 outbound（找不到时用第一个节点）。
     */
    fun build(
        nodes: List<ProxyNode>,
        settings: Settings,
        selectedId: String?,
    ): String {
        // 去重（按 id），避免 outbound tag 重复导致 xray 配置拒绝
        // 只保留由 xray 承载的节点。
        val pickNodes = nodes.distinctBy { it.id }.filter { coreOf(it) == CORE_XRAY }
        // Both lists grow in the same loop, so nodeTags[i] is the tag of nodeOutbounds[i]. Nodes
        // that nodeToOutbound rejects are missing from both. distinctBy above keeps the first node
        // for each id.
        val nodeOutbounds = ArrayList<JsonObject>()
        val nodeTags = ArrayList<String>()
        for (node in pickNodes) {
            val outbound = nodeToOutbound(node) ?: continue
            nodeTags.add(nodeTag(node.id))
            nodeOutbounds.add(outbound)
        }

        // Node outbounds come first and direct and block last. When no node survives, direct
        // becomes the first outbound.
        val outbounds = buildJsonArray {
            nodeOutbounds.forEach { add(it) }
            add(buildJsonObject { put("tag", TAG_DIRECT); put("protocol", "freedom") })
            add(buildJsonObject { put("tag", TAG_BLOCK); put("protocol", "blackhole") })
        }

        // Example: with nodeTags [p-a, p-b], selectedId b gives p-b. Selected id c gives p-c and
        // null gives p-; neither is in the list, so both fall back to p-a. An empty list gives
        // direct.
        val finalTag = if (nodeTags.isEmpty()) TAG_DIRECT
            else nodeTag(selectedId ?: "").takeIf { it in nodeTags } ?: nodeTags.first()

        // The tun inbound is the only inbound, so all captured traffic enters through tun-in with
        // an MTU of 1500.
        val tunInbound = buildJsonObject {
            put("tag", "tun-in")
            put("protocol", "tun")
            putJsonObject("settings") { put("mtu", 1500) }
        }

        val root = buildJsonObject {
            putJsonObject("log") { put("loglevel", "warning") }
            putJsonObject("dns") {
                // Two fixed DNS servers are always written, whatever the settings argument holds.
                putJsonArray("servers") { add("1.1.1.1"); add("8.8.8.8") }
            }
            putJsonArray("inbounds") { add(tunInbound) }
            put("outbounds", outbounds)
            putJsonObject("routing") {
                put("domainStrategy", "AsIs")
                putJsonArray("rules") {
                    // Rules are evaluated in order, so a destination in PRIVATE_IPS matches this
                    // rule and goes direct before the catch-all rule below can see it.
                    add(buildJsonObject {
                        put("type", "field")
                        // Private, loopback, link-local and multicast ranges always bypass the
                        // proxy.
                        put("ip", JsonArray(PRIVATE_IPS.map { JsonPrimitive(it) }))
                        put("outboundTag", TAG_DIRECT)
                    })
                    // 其余流量走 final 指定的出站：xray 没有默认出站键，未命中的流量会走第一个
                    // 出站，所以由这条兜底规则送往选中的节点。
                    add(buildJsonObject {
                        put("type", "field")
                        // Listing both tcp and udp makes this rule match every packet that reached
                        // it, which is what makes it a catch-all.
                        put("network", "tcp,udp")
                        put("outboundTag", finalTag)
                    })
                }
                // final repeats the same finalTag as the catch-all rule, so both point at one
                // outbound.
                put("final", finalTag)
            }
        }
        // JsonObject.toString renders compact JSON with no indentation or line breaks.
        return root.toString()
    }
}
