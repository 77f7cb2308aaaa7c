/*
 * Tracks the system's active network and reports its interface name, index and metered flag to a
 * libbox InterfaceUpdateListener. start() first calls stop() to drop any earlier callback, stores
 * the listener, registers a callback on networks with internet capability, then pushes the current
 * active network at once. Callback events go through maybePush, which ignores any network that is
 * not the active one, so only the default route is reported. onLost clears the interface only when
 * the lost network is the last one tracked. Listener, callback and lastNetwork are shared
 * singleton state that stop() resets together.
 */
package com.mivator.proxy.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.mivator.proxy.data.FileLogger
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.net.NetworkInterface

/**
 * 系统默认出口网卡监控器。
 *
 * 通过 [ConnectivityManager] 监听系统默认网络变化，
 * 并把该网卡信息上报给 [InterfaceUpdateListener]。
 */
object DefaultNetworkMonitor {
    private var listener: InterfaceUpdateListener? = null
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var lastNetwork: Network? = null

    /** 开始监控，并向 Go 侧上报默认网卡接口。 */
    fun start(context: Context, l: InterfaceUpdateListener) {
        // Unregisters any earlier callback so repeated start() calls do not leave two callbacks
        // feeding different listeners.
        stop(context)
        listener = l
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return

        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = maybePush(cm, network)
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = maybePush(cm, network)
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) = maybePush(cm, network)
            override fun onLost(network: Network) {
                if (lastNetwork == network) {
                    lastNetwork = null
                    // An empty name with index -1 tells the listener there is no default
                    // interface, and any error it throws is ignored.
                    try { listener?.updateDefaultInterface("", -1, false, false) } catch (_: Throwable) {}
                }
            }
        }
        try {
            val req = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            cm.registerNetworkCallback(req, cb)
            // The callback is stored only after registration succeeds, so stop() never tries to
            // unregister one that was never registered.
            callback = cb
            // 先上报当前的默认网络
            lastNetwork = cm.activeNetwork
            cm.activeNetwork?.let { push(cm, it) }
            FileLogger.i("NetMonitor", "默认网络监控已启动")
        } catch (e: Exception) {
            FileLogger.e("NetMonitor", "启动网络监控失败", e)
        }
    }

    private fun maybePush(cm: ConnectivityManager, network: Network) {
        // 只追踪系统的默认出口网卡（即当前 active 网络）
        if (cm.activeNetwork != network) return
        lastNetwork = network
        push(cm, network)
    }

    private fun push(cm: ConnectivityManager, network: Network) {
        val l = listener ?: return
        val lp = cm.getLinkProperties(network) ?: return
        val name = lp.interfaceName ?: return
        // The index becomes -1 when no Java interface matches the name or the lookup throws.
        val idx = try { NetworkInterface.getByName(name)?.index ?: -1 } catch (_: Throwable) { -1 }
        val expensive = cm.isActiveNetworkMetered
        try {
            l.updateDefaultInterface(name, idx, expensive, false)
            l.updateNetworkPath("")
        } catch (e: Exception) {
            FileLogger.e("NetMonitor", "上报默认网卡失败", e)
        }
    }

    fun stop(context: Context) {
        val cb = callback ?: return
        val cm = context.getSystemService(ConnectivityManager::class.java)
        try { cm?.unregisterNetworkCallback(cb) } catch (_: Throwable) {}
        callback = null
        listener = null
        lastNetwork = null
    }
}
