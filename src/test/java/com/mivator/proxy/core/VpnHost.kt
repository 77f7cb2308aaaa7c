package com.mivator.proxy.core

import android.content.Intent
import android.os.Looper
import com.mivator.proxy.App
import com.mivator.proxy.data.FileLogger
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The host's part of the VPN flows: the system handing XingVpnService the intents the app sent (a
 * service that has stopped itself is destroyed first, so a later start gets a new one), and local
 * TCP listeners standing for proxy servers.
 */
class VpnHost {
    private val sockets = mutableListOf<ServerSocket>()
    private var service: ServiceController<XingVpnService>? = null

    /** Every action delivered so far, in order. */
    val delivered = mutableListOf<String?>()

    fun listener(): Int {
        val s = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        sockets += s
        thread(isDaemon = true) { runCatching { while (true) s.accept().close() } }
        return s.localPort
    }

    fun closedPort(): Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    /** Hands the service every intent the app sent since the last call, in order; returns their actions. */
    fun deliver(): List<String?> = generateSequence { shadowOf(App.instance).nextStartedService }
        .map { intent: Intent ->
            service?.let { running ->
                if (delivered.lastOrNull() == XingVpnService.ACTION_STOP) {
                    idleUntil("service stopped itself") { shadowOf(running.get()).isStoppedBySelf }
                }
                if (shadowOf(running.get()).isStoppedBySelf) { running.destroy(); service = null }
            }
            service = (service ?: Robolectric.buildService(XingVpnService::class.java, intent).create())
                .withIntent(intent).startCommand(0, 1)
            delivered += intent.action
            intent.action
        }.toList()

    /** Delivers what the app sends until [cond] holds. */
    fun await(what: String, cond: () -> Boolean) = idleUntil(what) { deliver(); cond() }

    private fun idleUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            check(System.currentTimeMillis() < end) {
                "timed out: $what (${VpnController.state.value}) $delivered ${shadowOf(App.instance).peekNextStartedService()} ${FileLogger.entries.value.takeLast(6).map { it.msg }}"
            }
            Thread.sleep(50)
        }
    }

    fun close() = sockets.forEach { it.close() }
}
