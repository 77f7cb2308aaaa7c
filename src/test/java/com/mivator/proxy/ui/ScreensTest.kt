package com.mivator.proxy.ui

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.graphics.Bitmap
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.mivator.proxy.App
import com.mivator.proxy.forgetFileProviderRoots
import com.mivator.proxy.core.ShadowVpnBuilder
import com.mivator.proxy.core.VpnController
import com.mivator.proxy.core.VpnHost
import com.mivator.proxy.core.VpnStatus
import com.mivator.proxy.core.XingVpnService
import com.mivator.proxy.data.FileLogger
import com.mivator.proxy.data.ProxyNode
import com.mivator.proxy.ui.screens.decodeQrBitmap
import com.mivator.proxy.ui.screens.handleScanned
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/** The jobs of the screens, driven through the running app. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val store get() = App.instance.store

    private fun tab(name: String) = rule.onAllNodesWithText(name)[0].performClick()
    private fun text(t: String) = rule.onNodeWithText(t)

    @After
    fun resetVpnState() = VpnController.onStopped()

    @Test
    fun dashboardShowsErrorAndAutoSelectLabel() {
        VpnController.onError("连接失败：测试")
        text("连接失败：测试").assertExists()
        val node = ProxyNode(type = "socks", name = "东京", server = "127.0.0.1", port = 1).also { store.addManualNode(it) }
        store.selectNode(node.id)
        VpnController.onStarted(null, "自动选择", "singbox")
        rule.waitForIdle()
        text("自动选择（东京）").assertExists()
        assertTrue(rule.onAllNodesWithText("连接失败：测试").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun logsAndAboutPagesOpenFromMore() {
        tab("我的")
        text("运行日志").performClick()
        text("导出").assertExists()
        rule.onNodeWithContentDescription("返回").performClick()
        text("关于").performClick()
        text("全协议代理客户端 · Android 版").assertExists()
        text("sing-box (libbox)").assertExists()
    }

    @Test
    fun ruleAndSettingSwitchesAreSaved() {
        tab("规则")
        text("广告拦截").performClick()
        rule.waitForIdle()
        assertEquals(false, store.data.value.settings.rules.blockAds)
        tab("我的")
        text("设置").performClick()
        text("启用 IPv6").assertIsOff().performClick()
        rule.waitForIdle()
        assertEquals(true, store.data.value.settings.ipv6)
        text("星云代理").assertExists() // AboutCard closes the page
    }

    @Test
    fun addNodeByLinkAndByFormThenEdit() {
        tab("节点")
        text("添加节点").performClick()
        text("节点链接或配置内容").performTextInput("trojan://pw@t.example.com:443#链接节点")
        text("保存").performClick()
        rule.waitUntil(5_000) { store.manualNodes().any { it.name == "链接节点" } }

        text("添加节点").performClick()
        text("手动填写").performClick()
        text("名称").performTextInput("表单节点")
        text("保存").performClick()
        text("请填写服务器地址").assertExists()
        text("服务器地址").performTextInput("form.example.com")
        text("端口").performTextInput("8388")
        text("密码").performTextInput("secret")
        text("保存").performClick()
        rule.waitForIdle()
        val form = store.manualNodes().single { it.name == "表单节点" }
        assertEquals(listOf("shadowsocks", "form.example.com", "8388", "secret"), listOf(form.type, form.server, "${form.port}", form.password))

        rule.onAllNodesWithContentDescription("编辑节点")[0].performClick()
        text("名称").performTextClearance()
        text("名称").performTextInput("改名节点")
        text("保存").performClick()
        rule.waitForIdle()
        assertEquals(listOf("改名节点", "表单节点"), store.manualNodes().map { it.name })
    }

    @Test
    fun planLineIsCopiedAndPastedBack() {
        val sub = store.addSubscription("机场", "")
        store.replaceSubscriptionNodes(sub.id, emptyList(), listOf("剩余流量：12.5 GB"), 24)
        tab("订阅")
        text("剩余流量：12.5 GB").performClick()
        val clipboard = App.instance.getSystemService(ClipboardManager::class.java)!!
        assertEquals("剩余流量：12.5 GB", clipboard.primaryClip!!.getItemAt(0).text.toString())
        text("添加订阅").performClick()
        text("从剪贴板粘贴").performClick()
        rule.onNode(hasSetTextAction() and hasText("剩余流量：12.5 GB")).assertExists()
    }

    @Test
    fun scannerOpensAndQrImageReachesImport() {
        tab("订阅")
        text("扫码加订阅").performClick()
        text("从相册选择").assertIsDisplayed()

        val link = "ss://YWVzLTI1Ni1nY206cHc@qr.example.com:8388#QR"
        val matrix = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 200, 200)
        val pixels = IntArray(200 * 200) { if (matrix[it % 200, it / 200]) 0xFF000000.toInt() else -1 }
        val text = Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888).decodeQrBitmap()
        assertEquals(link, text)
        var closed = false
        val vm = AppViewModel(App.instance)
        runBlocking { handleScanned(vm, { closed = true }, mutableStateOf(false), mutableStateOf(""), mutableIntStateOf(0), text!!) }
        assertTrue(closed)
        assertEquals(listOf("QR"), store.manualNodes().map { it.name })
    }

    @Test
    fun manualNodeIsDeletedAfterConfirm() {
        store.addManualNode(ProxyNode(type = "socks", name = "待删", server = "127.0.0.1", port = 1))
        tab("节点")
        rule.onNodeWithContentDescription("删除节点").performClick()
        text("确定删除节点「待删」吗？此操作不可撤销。").assertExists()
        text("确定").performClick()
        rule.waitUntil(5_000) { store.manualNodes().isEmpty() }
    }

    @Test
    @Config(shadows = [ShadowVpnBuilder::class])
    fun speedTestWhileStoppedRunsTheProxyForTheTest() {
        val host = VpnHost()
        val open = ProxyNode(type = "socks", name = "通", server = "127.0.0.1", port = host.listener()).also { store.addManualNode(it) }
        val closed = ProxyNode(type = "socks", name = "断", server = "127.0.0.1", port = host.closedPort()).also { store.addManualNode(it) }
        ShadowVpnService.setPrepareResult(null)
        tab("节点")
        text("一键测速").performClick()
        host.await("tested and stopped") {
            XingVpnService.ACTION_STOP in host.delivered && VpnController.state.value.status == VpnStatus.STOPPED
        }
        host.close()
        val delays = store.data.value.nodes.associate { it.id to it.delayMs }
        assertTrue("delay ${delays[open.id]}", delays[open.id]!! >= 0)
        assertEquals(-2, delays[closed.id])
        assertEquals(XingVpnService.ACTION_START, host.delivered.first())
    }

    @Test
    fun logsFilterExportAndClear() {
        FileLogger.i("Test", "普通信息")
        FileLogger.w("Test", "一条警告")
        tab("我的")
        text("运行日志").performClick()
        text("普通信息").assertExists()
        rule.onAllNodesWithText("警告")[0].performClick()
        text("一条警告").assertExists()
        assertTrue(rule.onAllNodesWithText("普通信息").fetchSemanticsNodes().isEmpty())

        forgetFileProviderRoots()
        text("导出").performClick()
        text("最近 3 天").performClick()
        val chooser = shadowOf(App.instance).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.mivator.proxy.fileprovider", "${uri.scheme}://${uri.authority}")
        val exported = App.instance.contentResolver.openInputStream(uri)!!.use { it.reader().readText() }
        assertTrue(exported, exported.contains("[W] [Test] 一条警告"))

        text("清理").performClick()
        text("全部清理").performClick()
        text("暂无日志").assertExists()
        assertTrue(FileLogger.entries.value.isEmpty())
    }
}
