/*
 * Renders the static About page as one vertically scrolling column. It shows a gradient-framed
 * logo read from the app's assets, then the name and version lines, a card of engine and protocol
 * facts, and a card of numbered usage steps. The logo bitmap is decoded once when the screen
 * enters composition. If the asset cannot be opened or decoded, the gradient frame is drawn empty
 * and the rest of the page is unchanged.
 */
package com.mivator.proxy.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivator.proxy.ui.components.SectionCard
import com.mivator.proxy.ui.theme.appBg
import com.mivator.proxy.ui.theme.brandGradientA
import com.mivator.proxy.ui.theme.brandGradientB
import com.mivator.proxy.ui.theme.textDefault
import com.mivator.proxy.ui.theme.textWeak

@Composable
fun AboutScreen() {
    val context = LocalContext.current
    // remember has no keys, so the asset is opened and decoded once per composition entry rather
    // than on every recomposition. runCatching turns an exception from open into null.
    // decodeStream returns null for undecodable data, so both failures end as a null logo.
    val logo = remember {
        runCatching {
            context.assets.open("logo.png").use { BitmapFactory.decodeStream(it) }
        }.getOrNull()
    }
    // background comes before verticalScroll so it fills the whole screen. padding comes after it,
    // so the 24dp inset belongs to the scrolled content and moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(appBg)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(28.dp))
        // The 2dp padding leaves a 100dp area. The 96dp image is centred in it, so about 4dp of
        // gradient shows around the logo. The 26dp and 24dp corner radii keep that ring's corners
        // rounded.
        Box(
            modifier = Modifier
                .size(104.dp)
                .clip(RoundedCornerShape(26.dp))
                .background(Brush.linearGradient(listOf(brandGradientA, brandGradientB)))
                .padding(2.dp),
            contentAlignment = Alignment.Center,
        ) {
            // With no bitmap, nothing is placed in the box and only the gradient square is shown.
            logo?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = "星云代理",
                    modifier = Modifier.size(96.dp).clip(RoundedCornerShape(24.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        Spacer(Modifier.height(18.dp))
        Text("星云代理", color = textDefault, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text("全协议代理客户端 · Android 版", color = textWeak, fontSize = 13.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(4.dp))
        Text("版本 1.4.35 · 核心 sing-box v1.14.1", color = textWeak, fontSize = 12.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))

        SectionCard(Modifier.fillMaxWidth()) {
            InfoLine("原生引擎", "sing-box (libbox)")
            InfoLine("VPN 模式", "系统 VPN + TUN")
            InfoLine("支持协议", "SS / VMess / VLESS / Trojan / Hysteria2 / TUIC / WireGuard")
            InfoLine("数据目录", "内部 files/ （随应用自动创建）")
        }

        Spacer(Modifier.height(14.dp))

        SectionCard(Modifier.fillMaxWidth()) {
            Text("使用说明", color = Color(0xFF7C3AED), fontWeight = FontWeight.Bold, fontSize = 14.sp)
            Spacer(Modifier.height(8.dp))
            // The four steps are one string split by newlines; lineHeight 20sp spaces them within
            // a single Text.
            Text("1. 在「设置」粘贴订阅链接并添加\n2. 首页点“开始代理”，首次需授权 VPN\n3. 在「节点」选择节点、切换优选\n4. sing-box 仅服务本设备 VPN，不开放局域网",
                color = textDefault, fontSize = 12.sp, lineHeight = 20.sp)
        }

        Spacer(Modifier.height(20.dp))
        Text("星云代理 MivaTor Proxy", color = textWeak, fontSize = 11.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
    }
}
