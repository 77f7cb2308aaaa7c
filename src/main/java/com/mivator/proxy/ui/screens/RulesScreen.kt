/*
 * Renders the traffic-rule settings screen. It observes the view model's data flow and shows a
 * card with a title, a hint and five switches, each bound to one boolean field of the settings'
 * rules. Each toggle is sent back through vm.updateSettings. A second, empty card follows.
 */
package com.mivator.proxy.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivator.proxy.data.RuleSettings
import com.mivator.proxy.ui.AppViewModel
import com.mivator.proxy.ui.components.LabelSwitch
import com.mivator.proxy.ui.components.SectionCard
import com.mivator.proxy.ui.theme.appBg
import com.mivator.proxy.ui.theme.dividerColor
import com.mivator.proxy.ui.theme.textWeak

@Composable
fun RulesScreen(vm: AppViewModel) {
    // collectAsState recomposes the screen whenever vm.data emits, so rules is read again from the
    // newest published settings on each emission.
    val data by vm.data.collectAsState()
    // Used only to show the current switch values; every write goes through update rather than
    // this reference.
    val rules = data.settings.rules

    // The passed change edits the rules of the settings object that vm.updateSettings hands in.
    fun update(change: (RuleSettings) -> Unit) = vm.updateSettings { change(it.rules) }

    // verticalScroll is placed before padding, so the 16dp inset lies inside the scrolled content
    // and moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(appBg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SectionCard {
            Text("分流规则", color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("连接状态下修改规则会立即热重载生效，无需重新连接。", color = textWeak, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            HorizontalDivider(color = dividerColor)

            // Each switch shows one field of rules and, when toggled, writes the new value v into
            // that same field through update; the four switches below follow the same pattern with
            // their own fields.
            LabelSwitch("广告拦截", "拦截常见广告与追踪域名", rules.blockAds) { v -> update { it.blockAds = v } }
            HorizontalDivider(color = dividerColor)
            LabelSwitch("国内直连", "中国大陆网站与 IP 直连，其余走代理", rules.cnDirect) { v -> update { it.cnDirect = v } }
            HorizontalDivider(color = dividerColor)
            LabelSwitch("流媒体代理", "Netflix / YouTube / Disney+ 走代理节点", rules.streamingProxy) { v -> update { it.streamingProxy = v } }
            HorizontalDivider(color = dividerColor)
            LabelSwitch("局域网直连", "访问路由器、NAS 等局域网设备不受代理影响", rules.lanDirect) { v -> update { it.lanDirect = v } }
            HorizontalDivider(color = dividerColor)
            LabelSwitch("隐私保护拦截", "拦截部分遥测、统计与风控域名", rules.blockPrivacy) { v -> update { it.blockPrivacy = v } }
        }

        Spacer(Modifier.height(14.dp))
        // This card has an empty content lambda.
        SectionCard {
        }
    }
}
