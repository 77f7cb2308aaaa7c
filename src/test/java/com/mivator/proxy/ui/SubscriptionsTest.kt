package com.mivator.proxy.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.mivator.proxy.App
import com.mivator.proxy.data.NodeParser
import com.mivator.proxy.data.Subscription
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The subscriptions page, with the test as the airport's server on 127.0.0.1 and as the document picker. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val tmp = TemporaryFolder()

    private val store get() = App.instance.store
    private val served = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val body = served[ex.requestURI.path].orEmpty().toByteArray()
            ex.responseHeaders.add("subscription-userinfo", "upload=1073741824; download=2147483648; total=10737418240")
            ex.responseHeaders.add("profile-update-interval", "12")
            // /b's title is not valid base64; the fetch still counts.
            if (ex.requestURI.path == "/b") ex.responseHeaders.add("profile-title", "base64:abcde")
            else ex.responseHeaders.add("content-disposition", "attachment; filename*=UTF-8''%E6%98%9F%E6%B2%B3%E6%9C%BA%E5%9C%BA")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"
    private fun links(vararg names: String) =
        Base64.getEncoder().encodeToString(names.joinToString("\n") { "trojan://pw@$it.example.com:443#$it" }.toByteArray())
    private fun names(sub: Subscription) = store.nodesOf(sub.id).map { it.name }
    private fun text(t: String) = rule.onNodeWithText(t)
    private fun shown(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun addSubscriptionByUrlTakesNameInfoAndIntervalFromHeaders() {
        served["/sub"] = links("HK1", "JP1")
        rule.onAllNodesWithText("订阅")[0].performClick()
        text("添加订阅").performClick()
        text("机场订阅地址").performTextInput("ftp://example.com/sub")
        text("添加").performClick()
        text("请输入 http(s):// 开头的订阅链接").assertExists()

        text("机场订阅地址").performTextClearance()
        text("机场订阅地址").performTextInput(url("/sub"))
        text("添加").performClick()
        rule.waitUntil(15_000) { store.data.value.subscriptions.singleOrNull()?.nodeCount == 2 }
        val sub = store.data.value.subscriptions.single()
        assertEquals(listOf("星河机场", url("/sub"), "12"), listOf(sub.name, sub.url, "${sub.intervalHours}"))
        assertEquals(listOf("套餐总量：10.0 GB", "已用流量：3.0 GB（30%）", "剩余流量：7.0 GB", "自动更新间隔：每 12 小时"), sub.info)
        assertEquals(listOf("HK1", "JP1"), names(sub))
    }

    @Test
    fun refreshOneThenAllReplacesNodes() {
        served["/a"] = links("A1")
        served["/b"] = links("B1")
        // Fetched just now, so the start-up check finds neither due.
        val a = store.addSubscription("甲", url("/a")).also { store.touchSubscription(it.id) }
        val b = store.addSubscription("乙", url("/b")).also { store.touchSubscription(it.id) }
        rule.onAllNodesWithText("订阅")[0].performClick()
        rule.onAllNodesWithText("刷新")[0].performScrollTo().performClick()
        val vm = ViewModelProvider(rule.activity)[AppViewModel::class.java]
        rule.waitUntil(15_000) { names(a) == listOf("A1") && !vm.busy.value }
        assertEquals(emptyList<String>(), names(b))

        served["/a"] = links("A2", "A3")
        served["/b"] = links("B2")
        text("刷新全部").performClick()
        rule.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "全部订阅已刷新" }
        assertEquals(listOf("A2", "A3"), names(a))
        assertEquals(listOf("B2"), names(b))
    }

    @Test
    fun renameThenDeleteSubscriptionWithItsNodes() {
        val sub = store.addSubscription("旧名", "")
        store.replaceSubscriptionNodes(sub.id, NodeParser.parseSubscription(links("X1"), sub.id), emptyList(), 24)
        rule.onAllNodesWithText("订阅")[0].performClick()
        text("改名").performClick()
        text("备注名").performTextClearance()
        text("备注名").performTextInput("新名")
        text("确定").performClick()
        rule.waitForIdle()
        assertEquals("新名", store.data.value.subscriptions.single().name)

        text("删除").performClick()
        rule.waitForIdle()
        assertTrue(store.data.value.subscriptions.isEmpty() && store.data.value.nodes.isEmpty())
    }

    @Test
    fun importedConfigFileAddsNodesAndBlankFileShowsGuidance() {
        rule.onAllNodesWithText("订阅")[0].performClick()
        fun pick(content: String) {
            text("导入配置文件").performClick()
            val activity = shadowOf(rule.activity)
            val request = activity.nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            val file = tmp.newFile().apply { writeText(content) }
            activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        pick(
            """{"outbounds":[{"type":"shadowsocks","tag":"SB1","server":"1.2.3.4","server_port":8388,"method":"aes-128-gcm","password":"p"},""" +
                """{"type":"trojan","tag":"SB2","server":"t.example.com","server_port":443,"password":"p"}]}""",
        )
        rule.waitUntil(5_000) { store.manualNodes().size == 2 }
        assertEquals(listOf("SB1", "SB2"), store.manualNodes().map { it.name })

        pick("  \n ")
        rule.waitUntil(5_000) { shown("添加订阅失败") }
        assertEquals(2, store.data.value.nodes.size)
    }
}
