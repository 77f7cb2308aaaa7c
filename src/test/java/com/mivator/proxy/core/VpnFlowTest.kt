package com.mivator.proxy.core

import android.content.Intent
import android.os.Looper
import com.mivator.proxy.App
import com.mivator.proxy.data.FileLogger
import com.mivator.proxy.data.ProxyNode
import com.mivator.proxy.data.SingBoxConfig
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/** Connect, switch, test and disconnect, with the test doing the host's part of starting the service. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class VpnFlowTest {
    private val app get() = App.instance
    private val sockets = mutableListOf<ServerSocket>()
    private var service: ServiceController<XingVpnService>? = null

    /** A local TCP listener standing for a proxy server. */
    private fun listener(): Int {
        val s = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        sockets += s
        thread(isDaemon = true) { runCatching { while (true) s.accept().close() } }
        return s.localPort
    }

    private fun closedPort(): Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    private fun addNode(name: String, server: String, port: Int): ProxyNode =
        ProxyNode(type = "socks", name = name, server = server, port = port).also { app.store.addManualNode(it) }

    private fun await(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) {
                "timed out: $what (${VpnController.state.value}) ${FileLogger.entries.value.takeLast(6).map { it.msg }}"
            }
            Thread.sleep(50)
        }
    }

    /** Hands the service every intent the app sent, in order, as the system would; returns their actions. */
    private fun deliverStartedServices(): List<String?> = generateSequence { shadowOf(app).nextStartedService }
        .map { intent: Intent ->
            service = (service ?: Robolectric.buildService(XingVpnService::class.java, intent).create())
                .withIntent(intent).startCommand(0, 1)
            intent.action
        }.toList()

    @After
    fun disconnect() {
        if (VpnController.state.value.status != VpnStatus.STOPPED) {
            VpnController.stop()
            if (service != null) deliverStartedServices()
            await("stopped") { VpnController.state.value.status == VpnStatus.STOPPED }
        }
        sockets.forEach { it.close() }
    }

    @Test
    fun connectSwitchTestAndDisconnect() {
        val a = addNode("A", "127.0.0.1", listener())
        val b = addNode("B", "127.0.0.1", listener())
        val broken = addNode("坏节点", "", 443)
        val closed = addNode("C", "127.0.0.1", closedPort())
        app.store.selectNode(a.id)

        ShadowVpnService.setPrepareResult(null) // the user has granted VPN consent
        VpnController.start()
        assertEquals(listOf(XingVpnService.ACTION_START), deliverStartedServices())
        await("connected") { VpnController.state.value.status == VpnStatus.CONNECTED }
        assertEquals(a.id, VpnController.state.value.currentNodeId)
        assertTrue(FileLogger.entries.value.any { it.msg.startsWith("TUN 隧道已建立") })
        assertTrue(ShadowVpnBuilder.established.containsAll(listOf("address 172.19.0.1/30", "route 0.0.0.0/0")))
        // The node the core refused was pruned from the store.
        assertTrue(app.store.data.value.nodes.none { it.id == broken.id })
        assertEquals(SingBoxConfig.nodeTag(a.id), ClashApi.currentSelection())

        VpnController.selectAndUse(b.id, b.name)
        await("switched") { ClashApi.currentSelection() == SingBoxConfig.nodeTag(b.id) }
        assertEquals(b.id, VpnController.state.value.currentNodeId)

        val measured = runBlocking { VpnController.testOne(a.id) }
        assertTrue("delay $measured", measured >= 0)
        assertEquals(-2, runBlocking { VpnController.testOne(closed.id) })
        val delays = app.store.data.value.nodes.associate { it.id to it.delayMs }
        assertEquals(measured, delays[a.id])
        assertEquals(-2, delays[closed.id])

        VpnController.stop()
        assertEquals(XingVpnService.ACTION_STOP, deliverStartedServices().last())
        await("stopped") { VpnController.state.value.status == VpnStatus.STOPPED }
        assertNull(ClashApi.version())
    }

    @Test
    fun startWithoutNodesReportsError() {
        VpnController.start()
        assertEquals(VpnStatus.ERROR, VpnController.state.value.status)
        assertEquals("还没有可用节点，请先添加订阅或手动添加节点", VpnController.state.value.error)
        assertNull(shadowOf(app).nextStartedService)
        VpnController.onStopped()
    }
}
