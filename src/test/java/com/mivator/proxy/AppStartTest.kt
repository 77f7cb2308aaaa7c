package com.mivator.proxy

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import com.mivator.proxy.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The app as its host starts it: App from the manifest, then MainActivity's first screen. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsWithHeaderTabsAndBundledRules() {
        rule.onNodeWithText("星云代理").assertIsDisplayed()
        for (tab in listOf("首页", "节点", "订阅", "规则", "我的")) {
            rule.onAllNodesWithText(tab)[0].assertIsDisplayed()
        }
        rule.onNodeWithText("点击连接").assertIsDisplayed()
        val rules = File(App.instance.filesDir, "rules").list()!!.sorted()
        assertEquals(6, rules.size)
        println("first screen: 星云代理 · 首页 节点 订阅 规则 我的 · 点击连接; rules: $rules")
    }
}
