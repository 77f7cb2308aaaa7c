package com.mivator.proxy.data

import com.mivator.proxy.App
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sing-box config the service hands the core. */
@RunWith(RobolectricTestRunner::class)
class SingBoxConfigTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val node = ProxyNode(id = "a", type = "socks", name = "A", server = "127.0.0.1", port = 1080)

    private fun build(rulesDir: java.io.File): JsonObject =
        Json.parseToJsonElement(SingBoxConfig.build(listOf(node), Settings(), rulesDir, null)).jsonObject

    private fun JsonObject.setsIn(path: String): List<String> =
        path.split('.').fold(this) { o, k -> o[k]!!.jsonObject }["rules"]!!.jsonArray
            .flatMap { it.jsonObject["rule_set"]?.jsonArray.orEmpty().map { s -> s.jsonPrimitive.content } }

    @Test
    fun dnsAndRouteRulesNameOnlyRegisteredRuleSets() {
        for (dir in listOf(App.instance.rulesDir(), tmp.newFolder("rules"))) {
            val config = build(dir)
            val registered = config["route"]!!.jsonObject["rule_set"]?.jsonArray.orEmpty()
                .map { it.jsonObject["tag"]!!.jsonPrimitive.content }
            val named = config.setsIn("dns") + config.setsIn("route")
            assertEquals("$dir", emptyList<String>(), named - registered.toSet())
        }
        assertEquals(listOf("geosite-cn"), build(App.instance.rulesDir()).setsIn("dns"))
    }

    @Test
    fun importedHysteriaV1AndWireGuardGoBackUnderTheirOwnKeys() {
        val json = """{"outbounds":[
            {"type":"hysteria","tag":"H1","server":"h.example","server_port":443,"auth_str":"ap","obfs":"ob","up_mbps":10,"down_mbps":50,"tls":{"enabled":true}},
            {"type":"hysteria2","tag":"H2","server":"h2.example","server_port":443,"password":"hp","obfs":{"type":"salamander","password":"o2"},"tls":{"enabled":true}},
            {"type":"wireguard","tag":"WG","server":"w.example","server_port":51820,"private_key":"k","peer_public_key":"pk","local_address":["10.0.0.2/32"]}]}"""
        val (v1, v2, wg) = NodeParser.parseSubscription(json, "s").map(SingBoxConfig::nodeToOutbound)
        fun JsonObject.s(k: String) = this[k]?.jsonPrimitive?.content
        assertEquals(listOf("ap", "ob", "10", "50"), listOf(v1.s("auth_str"), v1.s("obfs"), v1.s("up_mbps"), v1.s("down_mbps")))
        assertNull(v1["password"])
        assertEquals(listOf("hp", "o2"), listOf(v2.s("password"), v2["obfs"]!!.jsonObject.s("password")))
        assertEquals("10.0.0.2/32", wg["local_address"]!!.jsonArray.single().jsonPrimitive.content)
        assertNull(wg["address"])
    }
}
