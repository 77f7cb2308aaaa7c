/*
 * Shows the VPN dashboard. It collects the view model's VPN state and app data, works out which
 * node to show, and draws a large circular toggle. The toggle's gradient, status text and node
 * label all come from the current VpnStatus. Below the toggle sit an optional error banner, live
 * up and down rates, and cumulative totals with the connection count. Every emission from either
 * flow recomposes the whole screen, and the private helpers only draw the values they are given.
 */
package com.mivator.proxy.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivator.proxy.core.VpnStatus
import com.mivator.proxy.ui.AppViewModel
import com.mivator.proxy.ui.fmtBytesLong
import com.mivator.proxy.ui.fmtRate
import com.mivator.proxy.ui.components.FlagImage
import com.mivator.proxy.ui.components.SectionCard
import com.mivator.proxy.ui.components.StatusDot
import com.mivator.proxy.ui.theme.brandGradientA
import com.mivator.proxy.ui.theme.brandGradientB
import com.mivator.proxy.ui.theme.danger
import com.mivator.proxy.ui.theme.dangerSoft
import com.mivator.proxy.ui.theme.success
import com.mivator.proxy.ui.theme.textSecondary
import com.mivator.proxy.ui.theme.textWeak
import com.mivator.proxy.ui.theme.warning

/**
 * The toggle action defaults to vm.toggleVpn(), and a caller can replace it, for example to ask
 * for VPN permission first.
 */
@Composable
fun DashboardScreen(vm: AppViewModel, onToggle: () -> Unit = { vm.toggleVpn() }) {
    val vpn by vm.vpnState.collectAsState()
    val data by vm.data.collectAsState()
    // Prefers the node the running VPN reports as current and falls back to the node saved in
    // settings. It is null when neither id matches a node, including when the node list is empty.
    val node = data.nodes.find { it.id == vpn.currentNodeId }
        ?: data.nodes.find { it.id == data.settings.selectedNodeId }
    val connected = vpn.status == VpnStatus.CONNECTED
    val starting = vpn.status == VpnStatus.STARTING

    // Branch order decides the colours: CONNECTED is checked first, and STOPPING has no branch of
    // its own, so it gets the brand gradient like STOPPED.
    val circleColors = when {
        connected -> listOf(Color(0xFF2FC96B), Color(0xFF16A95A))
        starting -> listOf(Color(0xFFF6B44A), warning)
        vpn.status == VpnStatus.ERROR -> listOf(Color(0xFFF26D6D), danger)
        else -> listOf(brandGradientA, brandGradientB)
    }
    // This when is used as a value and has no else, so adding a new VpnStatus constant stops it
    // compiling until that constant gets a label here.
    val statusText = when (vpn.status) {
        VpnStatus.CONNECTED -> "已连接"
        VpnStatus.STARTING -> "正在连接…"
        VpnStatus.STOPPING -> "正在断开…"
        VpnStatus.ERROR -> "连接失败"
        VpnStatus.STOPPED -> "点击连接"
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        SectionCard {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Remembered so the ripple's press state survives recompositions triggered by
                // frequent rate updates.
                val src = remember { MutableInteractionSource() }
                // The circle stays clickable in every status, including STARTING and STOPPING.
                // Each tap calls onToggle, which decides what a tap means in that state.
                Box(
                    modifier = Modifier
                        .size(188.dp)
                        .clip(CircleShape)
                        .background(Brush.radialGradient(circleColors))
                        .clickable(
                            interactionSource = src,
                            indication = ripple(color = Color.White),
                            onClick = { onToggle() },
                        ),
                    contentAlignment = Alignment.Center,
                ) { PowerIcon(active = connected || starting) }

                Spacer(Modifier.height(18.dp))
                Text(
                    text = statusText,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(10.dp))
                // The flag is drawn only for a resolved node. The dot is green only when CONNECTED
                // and grey otherwise, even while starting.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (node != null) {
                        FlagImage(node.country, size = 22)
                        Spacer(Modifier.width(8.dp))
                    }
                    StatusDot(if (connected) success else Color(0xFFC7CDDA), size = 9.dp)
                    Spacer(Modifier.width(7.dp))
                    Text(
                        text = when {
                            node != null && vpn.autoMode -> "自动选择（${node.name}）"
                            node != null -> node.name
                            connected -> "自动选择最快节点"
                            else -> "未选择节点，将自动选择最快"
                        },
                        color = textSecondary,
                        fontSize = 13.sp,
                        maxLines = 1,
                    )
                }
            }
        }

        // The banner depends only on error being non-null, not on status, so a message can stay
        // visible after the status has moved past ERROR.
        if (vpn.error != null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(dangerSoft)
                    .padding(12.dp),
            ) { Text(vpn.error!!, color = danger, fontSize = 13.sp) }
        }

        SectionCard {
            Text("实时流量", color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(14.dp))
            // Weight 1f on both columns splits the row into equal halves.
            Row(modifier = Modifier.fillMaxWidth()) {
                RateColumn("↓ 下行速率", fmtRate(vpn.downRate), highlighted = true, modifier = Modifier.weight(1f))
                RateColumn("↑ 上行速率", fmtRate(vpn.upRate), highlighted = false, modifier = Modifier.weight(1f))
            }
            Spacer(Modifier.height(16.dp))
            // Three equal weights give each stat a third of the width.
            Row(modifier = Modifier.fillMaxWidth()) {
                MiniStat("累计下载", fmtBytesLong(vpn.downTotal), modifier = Modifier.weight(1f))
                MiniStat("累计上传", fmtBytesLong(vpn.upTotal), modifier = Modifier.weight(1f))
                MiniStat("活动连接", vpn.connections.toString(), modifier = Modifier.weight(1f))
            }
        }

        SectionCard {
            Text("代理功能、路由器与浏览器访问、扫码导入等可在「我的」页面使用。", color = textSecondary, fontSize = 13.sp)
        }

        Spacer(Modifier.height(8.dp))
    }
}

/** 左右对称的电源键图标：圆环开口 + 中上端竖线。 */
@Composable
private fun PowerIcon(active: Boolean) {
    // Angles run clockwise from 3 o'clock. Starting at -30° and sweeping 240° ends at 210°, which
    // leaves a 120° gap centred on -90°, the top of the circle, where the bar sits. The stroke
    // widths are raw pixels, not dp, so the lines look thinner on denser screens. The bar runs at
    // the horizontal centre from 18% to 52% of the height, reaching from the gap towards the
    // middle.
    Canvas(modifier = Modifier.size(64.dp)) {
        val white = Color.White
        // open ring arc (gap at top)
        drawArc(
            color = white,
            startAngle = -30f,
            sweepAngle = 240f,
            useCenter = false,
            style = Stroke(width = 10f, cap = StrokeCap.Round),
        )
        // vertical bar through the gap
        drawLine(
            color = white,
            start = Offset(size.width / 2f, size.height * 0.18f),
            end = Offset(size.width / 2f, size.height * 0.52f),
            strokeWidth = 10f,
            cap = StrokeCap.Round,
        )
    }
}

/**
 * Puts the label above the value. Download uses the brand colour when highlighted, and upload uses
 * the success colour.
 */
@Composable
private fun RateColumn(label: String, value: String, highlighted: Boolean, modifier: Modifier = Modifier) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = textWeak, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        Text(
            value,
            color = if (highlighted) brandGradientA else success,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Reverses RateColumn's order: the value comes first in the surface text colour, with a smaller
 * label underneath.
 */
@Composable
private fun MiniStat(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(3.dp))
        Text(label, color = textWeak, fontSize = 11.sp)
    }
}
