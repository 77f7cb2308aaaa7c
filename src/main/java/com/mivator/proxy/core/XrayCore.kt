/*
 * Wraps the libv2ray core with a one-time environment setup and a lazily created, shared
 * CoreController used for delay tests. controller() calls ensureEnv() first, which initialises the
 * core under the app files directory and binds the app context to Seq, guarded by double-checked
 * locking on the volatile initialized flag. If setup throws, the flag stays false and the next
 * controller() call tries again. stop() stops the loop and drops the controller, so a later
 * controller() call creates a fresh one.
 */
package com.mivator.proxy.core

import com.mivator.proxy.App
import com.mivator.proxy.data.FileLogger
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray
import xr.Seq

/**
 * Xray 内核（libv2ray）的薄封装，维护一份共享的 [CoreController]。
 */
object XrayCore {

    @Volatile private var initialized = false
    @Volatile private var controller: CoreController? = null

    private fun ensureEnv() {
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            try {
                val app = App.instance
                val filesDir = app.applicationContext.filesDir.absolutePath
                Libv2ray.initCoreEnv(filesDir, "")
                Seq.setContext(app.applicationContext)
                initialized = true
                FileLogger.i("xray", "核心环境就绪，${version()}")
            } catch (t: Throwable) {
                FileLogger.e("xray", "核心环境初始化失败", t)
            }
        }
    }

    fun version(): String =
        try { Libv2ray.checkVersionX() ?: "" } catch (t: Throwable) { "" }

    /** 获取共享控制器，首次调用时创建。 */
    fun controller(): CoreController {
        ensureEnv()
        return controller ?: synchronized(this) {
            controller ?: Libv2ray.newCoreController(Callback()).also { controller = it }
        }
    }

    fun stop() {
        try { controller?.stopLoop() } catch (t: Throwable) {
            FileLogger.e("xray", "stopLoop 失败", t)
        }
        controller = null
    }

    /**
     * 经 xray 内核对 [url] 做一次测速。
     * @return 延迟，失败返回 -1。
     */
    fun measureDelay(url: String): Long = try {
        // Any exception, including one from creating the controller, yields -1.
        controller().measureDelay(url)
    } catch (e: Exception) {
        -1L
    }

    private class Callback : CoreCallbackHandler {
        override fun onEmitStatus(status: Long, message: String?): Long {
            if (!message.isNullOrBlank()) FileLogger.d("xray", message)
            return 0L
        }
        override fun startup(): Long { FileLogger.i("xray", "核心已启动"); return 0L }
        override fun shutdown(): Long { FileLogger.i("xray", "核心已停止"); return 0L }
    }
}
