/*
 * Listens for device boot or an update of this package and starts XingVpnService. It does so only
 * when the stored autoConnect setting is on and VPN permission has already been granted.
 */
package com.mivator.proxy.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.mivator.proxy.App
import com.mivator.proxy.data.FileLogger

/** 开机或应用更新后，按设置且已获 VPN 授权时自动连接。 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        // Any exception, such as a failed cast of the application context, is logged rather than
        // crashing the receiver.
        runCatching {
            val app = context.applicationContext as App
            val autoConnect = app.store.data.value.settings.autoConnect
            // prepare returns null only when consent already exists, so no permission dialog is
            // needed from the background.
            val granted = VpnService.prepare(context) == null
            FileLogger.i("Boot", "开机广播 autoConnect=$autoConnect granted=$granted")
            if (autoConnect && granted) XingVpnService.start(context)
        }.onFailure { FileLogger.e("Boot", "开机自启失败", it) }
    }
}
