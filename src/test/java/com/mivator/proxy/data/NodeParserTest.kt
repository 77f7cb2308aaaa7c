package com.mivator.proxy.data

import androidx.test.core.app.ApplicationProvider
import com.mivator.proxy.App
import com.mivator.proxy.ui.AppViewModel
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NodeParserTest {
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
    private val vmess = "vmess://" + b64(
        """{"v":"2","ps":"日本 02","add":"jp.example.com","port":"443","id":"u-1","aid":"0","net":"ws","host":"cdn.example.com","path":"/ws","tls":"tls","sni":"jp.example.com"}""",
    )
    private val ss = "ss://" + b64("aes-128-gcm:pa:ss") + "@1.2.3.4:8388#%E9%A6%99%E6%B8%AF%2001"
    private val info = "trojan://x@5.6.7.8:443#%E5%89%A9%E4%BD%99%E6%B5%81%E9%87%8F%EF%BC%9A10GB"

    @Test
    fun base64SubscriptionGivesNodesWithoutInfoEntries() {
        val body = Base64.getUrlEncoder().withoutPadding().encodeToString("$ss\n$vmess\n$info\n".toByteArray())
        val nodes = NodeParser.parseSubscription(body, "s1")
        assertEquals(listOf("香港 01", "日本 02"), nodes.map { it.name })
        with(nodes[0]) {
            assertEquals(listOf("shadowsocks", "1.2.3.4", "8388", "aes-128-gcm", "pa:ss"), listOf(type, server, "$port", method, password))
        }
        with(nodes[1]) {
            assertEquals(listOf("vmess", "jp.example.com", "443", "u-1", "ws", "/ws", "cdn.example.com"),
                listOf(type, server, "$port", uuid, transport, path, hostHeader))
            assertTrue(tls)
        }
        assertTrue(nodes.all { it.sourceId == "s1" })
        assertEquals(2, nodes.map { it.id }.toSet().size)
    }

    @Test
    fun plainLinkListSkipsUnreadableLines() {
        val text = """
            vless://uuid-9@8.8.4.4:443?security=reality&pbk=PUB&sid=ab&sni=www.apple.com&flow=xtls-rprx-vision&type=grpc&serviceName=gs#R1
            not a link at all
            vless://broken@:?#x
            trojan://secret@t.example.com:8443?type=ws&path=%2Fp&host=h.example.com&allowInsecure=1#T1
        """.trimIndent()
        val nodes = NodeParser.parseSubscription(text, "s2")
        assertEquals(listOf("R1", "T1"), nodes.map { it.name })
        with(nodes[0]) {
            assertTrue(reality && tls)
            assertEquals(listOf("uuid-9", "PUB", "ab", "www.apple.com", "xtls-rprx-vision", "grpc", "gs"),
                listOf(uuid, realityPbk, realitySid, sni, flow, transport, path))
        }
        with(nodes[1]) {
            assertEquals(listOf("trojan", "secret", "ws", "/p", "h.example.com"), listOf(type, password, transport, path, hostHeader))
            assertTrue(insecure)
        }
    }

    @Test
    fun clashYamlProxiesBecomeNodes() {
        val yaml = """
            proxies:
              - {name: "剩余流量：20 GB", type: ss, server: info.example, port: 1, cipher: none, password: x}
              - name: HK-SS
                type: ss
                server: hk.example.com
                port: 8388
                cipher: chacha20-ietf-poly1305
                password: pw
              - name: US-VLESS
                type: vless
                server: us.example.com
                port: 443
                uuid: u-2
                tls: true
                servername: us.sni
                network: ws
                ws-opts: {path: /v, headers: {Host: us.host}}
              - name: HY2
                type: hysteria2
                server: hy.example.com
                port: 443
                password: hp
                obfs-password: ob
                up: "50 Mbps"
        """.trimIndent()
        val nodes = NodeParser.parseSubscription(yaml, "s3")
        assertEquals(listOf("HK-SS", "US-VLESS", "HY2"), nodes.map { it.name })
        assertEquals("shadowsocks" to "chacha20-ietf-poly1305", nodes[0].type to nodes[0].method)
        with(nodes[1]) { assertEquals(listOf("u-2", "us.sni", "ws", "/v", "us.host"), listOf(uuid, sni, transport, path, hostHeader)); assertTrue(tls) }
        with(nodes[2]) { assertEquals(listOf("hp", "ob", "50"), listOf(password, obfsPassword, "$upMbps")) }
    }

    @Test
    fun singBoxOutboundsBecomeNodesExceptGroupsAndBuiltins() {
        val json = """{"outbounds":[
            {"type":"selector","tag":"select","outbounds":["a"]},
            {"type":"trojan","tag":"A","server":"a.example","server_port":443,"password":"p","tls":{"enabled":true,"server_name":"a.sni","alpn":["h2","http/1.1"]}},
            {"type":"wireguard","tag":"WG","server":"w.example","server_port":51820,"private_key":"k","peer_public_key":"pk","local_address":["10.0.0.2/32"]},
            {"type":"direct","tag":"direct"},{"type":"urltest","tag":"auto","outbounds":["A"]}]}"""
        val nodes = NodeParser.parseSubscription(json, "s4")
        assertEquals(listOf("A", "WG"), nodes.map { it.name })
        assertEquals(listOf("trojan", "a.sni", "h2,http/1.1"), listOf(nodes[0].type, nodes[0].sni, nodes[0].alpn))
        assertEquals(listOf("wireguard", "k", "pk", "10.0.0.2/32"), with(nodes[1]) { listOf(type, privateKey, peerPublicKey, sni) })
    }

    @Test
    fun shareLinkOfEachSchemeOrNull() {
        val cases = mapOf(
            "hysteria://h.example:443?auth=au&upmbps=10&downmbps=50&peer=h.sni#H" to listOf("hysteria", "au", "h.sni", "10", "50"),
            "hysteria2://pw@h2.example:443?sni=h2.sni&obfs-password=o#H2" to listOf("hysteria2", "pw", "h2.sni", "0", "0"),
            "hy2://pw2@h3.example:443#H3" to listOf("hysteria2", "pw2", "", "0", "0"),
            "tuic://tu-id:tpw@t.example:443?sni=t.sni#T" to listOf("tuic", "tpw", "t.sni", "0", "0"),
            "socks5://user:spw@s.example:1080#S" to listOf("socks", "spw", "", "0", "0"),
            "https://hu:hpw@p.example:8443#P" to listOf("http", "hpw", "", "0", "0"),
        )
        for ((link, want) in cases) {
            val n = NodeParser.parseShareLink(link, "manual")!!
            assertEquals(link, want, listOf(n.type, n.password, n.sni, "${n.upMbps}", "${n.downMbps}"))
        }
        assertEquals("tu-id", NodeParser.parseShareLink("tuic://tu-id:tpw@t.example:443", "m")!!.uuid)
        assertTrue(NodeParser.parseShareLink("https://hu:hpw@p.example:8443", "m")!!.tls)
        assertNull(NodeParser.parseShareLink("vmess://not-base64!", "m"))
        assertNull(NodeParser.parseShareLink("ss://", "m"))
        assertNull(NodeParser.parseShareLink("trojan://pw@host-without-port#x", "m"))
        assertNull(NodeParser.parseShareLink("ftp://a@b:21", "m"))
    }

    @Test
    fun countryComesFromTheNameBeforeTheServer() {
        val names = listOf("印尼 01", "印度尼西亚 02", "Indonesia 03", "印度 04", "India 05", "Japan", "node")
        assertEquals(listOf("id", "id", "id", "in", "in", "jp", "sg"),
            names.map { ProxyNode(name = it, server = "x.example.sg").country })
    }

    @Test
    fun viewModelJobsRestOnTheParser() = runBlocking {
        val vm = AppViewModel(ApplicationProvider.getApplicationContext<App>())
        val store = App.instance.store
        assertNull(vm.addSubscription("$ss\n$vmess", "离线"))
        val sub = store.data.value.subscriptions.single()
        assertEquals(2, store.nodesOf(sub.id).size)

        assertNull(vm.addManualNode("hy2://pw@hy.example:443#手动"))
        assertEquals(listOf("手动"), store.manualNodes().map { it.name })

        assertEquals("未能识别出节点（支持 Clash / sing-box 配置或节点链接）", vm.importRaw("hello\nworld"))
        assertEquals(1, store.manualNodes().size)
    }
}
