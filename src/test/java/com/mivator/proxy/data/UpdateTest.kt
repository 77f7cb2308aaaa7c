package com.mivator.proxy.data

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.mivator.proxy.App
import com.mivator.proxy.forgetFileProviderRoots
import com.mivator.proxy.data.UpdateManager.Phase
import com.mivator.proxy.ui.MainActivity
import com.sun.net.httpserver.HttpServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import updateserver.UpdateServer

/** UpdateManager against the local stand-in of the update server (surefire points it at port 18181). */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val tmp = TemporaryFolder()

    private val apk = ByteArray(50_000) { (it * 7).toByte() }
    private var server: HttpServer? = null
    private val app get() = App.instance

    private fun serve(code: Int): File {
        val dir = tmp.newFolder()
        File(dir, "mivator-release.apk").writeBytes(apk)
        server = UpdateServer.start(dir, code, "1.5.0", "新功能\n修复若干问题", 18181)
        return dir
    }

    private fun await(vararg phases: Phase) = rule.waitUntil(15_000) { UpdateManager.state.value.phase in phases }

    @Before
    fun reset() {
        UpdateManager.reset()
        forgetFileProviderRoots()
    }

    @After
    fun stopServer() = server?.stop(0) ?: Unit

    @Test
    fun settingsScreenFindsDownloadsAndInstallsNewVersion() {
        serve(180)
        rule.onAllNodesWithText("我的")[0].performClick()
        rule.onNodeWithText("设置").performClick()
        await(Phase.AVAILABLE, Phase.ERROR)
        rule.onNodeWithText("发现新版本 v1.5.0 · 点击下载").performScrollTo().performClick()
        rule.onNodeWithText("发现新版本 v1.5.0").assertExists()
        rule.onNodeWithText("· 修复若干问题").assertExists()

        rule.onNodeWithText("立即下载更新").performClick()
        await(Phase.READY, Phase.AVAILABLE)
        rule.onNodeWithText("新版本已就绪").assertExists()
        val file = UpdateManager.state.value.downloaded!!
        assertEquals(File(app.filesDir, "update/mivator-180.apk"), file)
        assertArrayEquals(apk, file.readBytes())

        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        rule.onNodeWithText("立即安装").performClick()
        rule.onNodeWithText("请先在系统设置中允许“星云代理”安装未知应用，返回后再次点击“立即安装”。").assertExists()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("立即安装").performClick()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.mivator.proxy.fileprovider/update/mivator-180.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun downloadNotMatchingItsSha256IsRefusedAndRemoved() {
        val dir = serve(180)
        UpdateManager.check(app)
        await(Phase.AVAILABLE, Phase.ERROR)
        File(dir, "mivator-release.apk").writeBytes(ByteArray(50_000))
        UpdateManager.download(app)
        await(Phase.AVAILABLE)
        assertEquals("下载失败：安装包校验失败，已中止", UpdateManager.state.value.message)
        assertTrue(File(app.filesDir, "update").list()!!.isEmpty())
    }

    @Test
    fun sameOrOlderVersionIsUpToDate() {
        serve(175)
        UpdateManager.check(app)
        await(Phase.UP_TO_DATE, Phase.ERROR)
        assertEquals(Phase.UP_TO_DATE, UpdateManager.state.value.phase)
    }
}
