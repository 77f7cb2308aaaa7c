package com.mivator.proxy.core

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.mivator.proxy.App
import com.mivator.proxy.data.FileLogger
import com.mivator.proxy.data.ProxyNode
import com.mivator.proxy.data.SingBoxConfig
import com.mivator.proxy.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/** Connect, switch, test and disconnect, with the test doing the host's part of starting the service. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class VpnFlowTest {
    private val app get() = App.instance
    private val host = VpnHost()

    @get:Rule
    val compose = createEmptyComposeRule()

    private fun addNode(name: String, server: String, port: Int): ProxyNode =
        ProxyNode(type = "socks", name = name, server = server, port = port).also { app.store.addManualNode(it) }

    @After
    fun disconnect() {
        if (VpnController.state.value.status != VpnStatus.STOPPED) {
            VpnController.stop()
            host.await("stopped") { VpnController.state.value.status == VpnStatus.STOPPED }
        }
        host.close()
    }

    @Test
    fun connectSwitchTestAndDisconnect() {
        val a = addNode("A", "127.0.0.1", host.listener())
        val b = addNode("B", "127.0.0.1", host.listener())
        val broken = addNode("坏节点", "", 443)
        val closed = addNode("C", "127.0.0.1", host.closedPort())
        app.store.selectNode(a.id)

        ShadowVpnService.setPrepareResult(null) // the user has granted VPN consent
        VpnController.start()
        assertEquals(listOf(XingVpnService.ACTION_START), host.deliver())
        host.await("connected") { VpnController.state.value.status == VpnStatus.CONNECTED }
        assertEquals(a.id, VpnController.state.value.currentNodeId)
        assertTrue(FileLogger.entries.value.any { it.msg.startsWith("TUN 隧道已建立") })
        assertTrue(ShadowVpnBuilder.established.containsAll(listOf("address 172.19.0.1/30", "route 0.0.0.0/0")))
        // The node the core refused was pruned from the store.
        assertTrue(app.store.data.value.nodes.none { it.id == broken.id })
        assertEquals(SingBoxConfig.nodeTag(a.id), ClashApi.currentSelection())

        VpnController.selectAndUse(b.id, b.name)
        host.await("switched") { ClashApi.currentSelection() == SingBoxConfig.nodeTag(b.id) }
        assertEquals(b.id, VpnController.state.value.currentNodeId)

        val measured = runBlocking { VpnController.testOne(a.id) }
        assertTrue("delay $measured", measured >= 0)
        assertEquals(-2, runBlocking { VpnController.testOne(closed.id) })
        val delays = app.store.data.value.nodes.associate { it.id to it.delayMs }
        assertEquals(measured, delays[a.id])
        assertEquals(-2, delays[closed.id])

        VpnController.stop()
        assertEquals(XingVpnService.ACTION_STOP, host.deliver().last())
        host.await("stopped") { VpnController.state.value.status == VpnStatus.STOPPED }
        assertNull(ClashApi.version())
        assertFalse(ClashApi.select(SingBoxConfig.nodeTag(a.id)))
    }

    @Test
    fun startWithoutNodesReportsError() {
        VpnController.start()
        assertEquals(VpnStatus.ERROR, VpnController.state.value.status)
        assertEquals("还没有可用节点，请先添加订阅或手动添加节点", VpnController.state.value.error)
        assertNull(shadowOf(app).nextStartedService)
        VpnController.onStopped()
    }

    @Test
    fun bootAndLaunchConnectOnlyWithAutoConnect() {
        addNode("A", "127.0.0.1", host.listener())
        ShadowVpnService.setPrepareResult(null)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String?>(), host.deliver())

        app.store.updateSettings { it.autoConnect = true }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        host.await("connected at boot") { VpnController.state.value.status == VpnStatus.CONNECTED }
        VpnController.stop()
        host.await("stopped") { VpnController.state.value.status == VpnStatus.STOPPED }

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            host.await("connected at launch") { VpnController.state.value.status == VpnStatus.CONNECTED }
        }
        assertEquals(listOf(XingVpnService.ACTION_START, XingVpnService.ACTION_STOP, XingVpnService.ACTION_START),
            host.delivered.filter { it != XingVpnService.ACTION_NOTIFY })
    }
}
