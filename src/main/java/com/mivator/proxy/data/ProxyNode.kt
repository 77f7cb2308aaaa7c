/*
 * Holds one proxy node's settings as a mutable, serializable record, with every field defaulted so
 * a partial entry can still be built. The country is not stored but derived from the name and
 * server on each read.
 */
package com.mivator.proxy.data

import kotlinx.serialization.Serializable

/**
 * 节点统一数据模型。
 */
@Serializable
data class ProxyNode(
    var id: String = "",
    var type: String = "",
    var name: String = "",
    var server: String = "",
    var port: Int = 0,
    var method: String = "",
    var password: String = "",
    var uuid: String = "",
    var alterId: Int = 0,
    var flow: String = "",
    var username: String = "",
    // TLS / Reality
    var tls: Boolean = false,
    var sni: String = "",
    var insecure: Boolean = false,
    var alpn: String = "",
    var reality: Boolean = false,
    var realityPbk: String = "",
    var realitySid: String = "",
    // 传输层
    var transport: String = "tcp",
    var path: String = "",
    var hostHeader: String = "",
    var upMbps: Int = 0,
    var downMbps: Int = 0,
    var obfsPassword: String = "",
    // WireGuard
    var privateKey: String = "",
    var peerPublicKey: String = "",
    var wgAllowed: String = "",
    var wgLocal: String = "",
    // 元数据
    var sourceId: String = MANUAL_SOURCE,
    var delayMs: Int = -1
) {
    /**
     * This property has no backing field, so it is recomputed on every access and
     * kotlinx.serialization leaves it out of the encoded form.
     */
    val country: String get() = CountryFlags.guess(name, server)

    companion object {
        // This is the default sourceId, so any node built without an explicit source carries this
        // value.
        const val MANUAL_SOURCE = "manual"
    }
}
