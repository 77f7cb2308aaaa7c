/*
 * Sets up process-wide state when the app starts. It sets the singleton, starts file logging,
 * copies bundled rule files from assets into internal storage, loads the Store, configures the
 * libbox core, prunes old logs and then initialises VpnController. The order matters because
 * pruning reads the retention days from the store, which must already be loaded. Failures in rule
 * copying and core setup are logged and then ignored, so startup continues without them.
 */
package com.mivator.proxy

import android.app.Application
import android.os.Build
import com.mivator.proxy.core.VpnController
import com.mivator.proxy.data.FileLogger
import com.mivator.proxy.data.Store
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import java.io.File
import java.util.Locale

/**
 * 应用入口：全局日志 → 规则集落地 → 数据存储 → 核心初始化。
 */
class App : Application() {

    /**
     * Assigned only in onCreate; because it is lateinit, reading it before that throws.
     */
    lateinit var store: Store
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        FileLogger.init(this)
        FileLogger.i("App", "星云代理启动，版本 ${Build.VERSION.RELEASE}")

        // 规则集从 assets 落地到内部存储
        copyBundledRules()

        store = Store(this)
        store.load()

        setupLibbox()

        // 启动时按保留天数清理旧日志
        FileLogger.prune(store.data.value.settings.logRetentionDays)

        VpnController.init(this)
    }

    fun rulesDir(): File = File(filesDir, "rules")

    private fun setupLibbox() {
        try {
            Libbox.setLocale(Locale.getDefault().toLanguageTag())
            // Base and working paths both use internal files storage and temp uses the cache dir;
            // any exception here is only logged, so the app keeps running without a configured
            // core.
            val opts = SetupOptions().apply {
                basePath = filesDir.absolutePath
                workingPath = filesDir.absolutePath
                tempPath = cacheDir.absolutePath
                fixAndroidStack = true
                logMaxLines = 3000
                debug = false
                appVersion = "1.4.3"
                appMarketingVersion = "1.4.3"
            }
            Libbox.setup(opts)
            FileLogger.i("App", "sing-box 核心 ${Libbox.version()}（${Libbox.goVersion()}）")
        } catch (e: Exception) {
            FileLogger.e("App", "核心初始化失败", e)
        }
    }

    private fun copyBundledRules() {
        val dir = rulesDir().apply { mkdirs() }
        try {
            // A null asset listing counts as no rules; the logged count is the number of assets,
            // including files skipped below.
            val names = assets.list("rules") ?: emptyArray()
            names.forEach { name ->
                val out = File(dir, name)
                // A non-empty file already on disk is kept and never overwritten by the bundled
                // copy; a zero-length file is copied again.
                if (out.exists() && out.length() > 0) return@forEach
                assets.open("rules/$name").use { input ->
                    out.outputStream().use { input.copyTo(it) }
                }
            }
            FileLogger.i("App", "规则集就绪：${names.size} 个")
        } catch (e: Exception) {
            FileLogger.e("App", "复制规则集失败", e)
        }
    }

    companion object {
        /**
         * Set first in onCreate so other components can reach the Application without a Context.
         */
        lateinit var instance: App
            private set
    }
}
