/*
 * Hosts the app's single Compose screen: the activity swaps in a clipboard wrapper and renders
 * AppRoot, which collects AppViewModel flows and routes between five tabs, three More sub-pages
 * and a QR scan page. Navigation is three pieces of remembered state, checked in the order scan
 * page, sub-page, tab by both the layout and the back handler. Every VPN start goes through
 * requireVpn, which asks for system VPN consent when needed and parks the start action in
 * pendingGrant until the consent activity returns OK. A start can come from the toggle, a model
 * connect request or auto-connect at launch.
 */
package com.mivator.proxy.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mivator.proxy.core.VpnController
import com.mivator.proxy.core.VpnStatus
import com.mivator.proxy.ui.components.CachedClipboardManager
import com.mivator.proxy.ui.components.StatusDot
import com.mivator.proxy.ui.components.getClipboardText
import com.mivator.proxy.ui.screens.AboutScreen
import com.mivator.proxy.ui.screens.DashboardScreen
import com.mivator.proxy.ui.screens.LogsScreen
import com.mivator.proxy.ui.screens.NodesScreen
import com.mivator.proxy.ui.screens.QrScanScreen
import com.mivator.proxy.ui.screens.RulesScreen
import com.mivator.proxy.ui.screens.SettingsScreen
import com.mivator.proxy.ui.screens.SubscriptionsScreen
import com.mivator.proxy.ui.theme.MivaTorTheme
import com.mivator.proxy.ui.theme.appBg
import com.mivator.proxy.ui.theme.brand
import com.mivator.proxy.ui.theme.brandGradientA
import com.mivator.proxy.ui.theme.brandGradientB
import com.mivator.proxy.ui.theme.cardBg
import com.mivator.proxy.ui.theme.danger
import com.mivator.proxy.ui.theme.dangerSoft
import com.mivator.proxy.ui.theme.success
import com.mivator.proxy.ui.theme.textSecondary
import com.mivator.proxy.ui.theme.textWeak
import com.mivator.proxy.ui.theme.warning

/**
 * Single activity: installs the theme, substitutes the clipboard manager for everything below it,
 * and re-reads the clipboard whenever the window regains focus.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MivaTorTheme {
                // Replace LocalClipboardManager with a CachedClipboardManager for the app content.
                val ctx = LocalContext.current
                val composeClipboard = LocalClipboardManager.current
                // Built once and kept across recompositions, wrapping Compose's default manager;
                // providing it below means every LocalClipboardManager.current inside AppRoot
                // resolves to this wrapper rather than the platform one.
                val cached = remember {
                    CachedClipboardManager(ctx, composeClipboard)
                }
                CompositionLocalProvider(LocalClipboardManager provides cached) {
                    AppRoot()
                }
            }
        }
    }

    /**
     * Android 10 and later only let the focused app read the clipboard, so the read is tied to
     * gaining focus; losing focus does nothing, and any result of the call is not used here.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Read the clipboard once the window has gained focus.
            getClipboardText(this)
        }
    }
}

/** 主界面：Logo 头部 + 底部 5 标签页 + 叠加子页 */
@Composable
fun AppRoot(model: AppViewModel = viewModel()) {
    val context = LocalContext.current
    // Navigation state, in priority order: scanPage covers everything, a non-null morePage swaps
    // the header and the MORE tab's content, and tab picks the main screen; these use plain
    // remember, so they do not survive activity recreation.
    var tab by remember { mutableStateOf(Tab.HOME) }
    var morePage by remember { mutableStateOf<MorePage?>(null) }
    var scanPage by remember { mutableStateOf(false) }

    // Each model StateFlow is collected so any emission recomposes AppRoot; connectRequest and
    // toast also key the effects below.
    val vpnState by model.vpnState.collectAsState()
    val busy by model.busy.collectAsState()
    val busyText by model.busyText.collectAsState()
    val testProgress by model.testProgress.collectAsState()
    val toast by model.toast.collectAsState()
    val connectRequest by model.connectRequest.collectAsState()

    // VPN 授权
    val pendingGrant = remember { mutableStateOf<() -> Unit>({}) }
    // Runs the parked action only on RESULT_OK; a denied or cancelled dialog starts nothing, and
    // the stored action stays until the next requireVpn replaces it.
    val vpnLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        if (res.resultCode == Activity.RESULT_OK) pendingGrant.value()
    }

    // 处理一键连接请求
    LaunchedEffect(connectRequest) {
        // Only positive values are acted on; the request is consumed before connecting, and with
        // an empty node list it is dropped without a message, unlike connectToggle which shows a
        // hint.
        if (connectRequest > 0) {
            model.consumeConnectRequest()
            if (model.data.value.nodes.isNotEmpty()) requireVpn(context, vpnLauncher, pendingGrant) {
                VpnController.start()
            }
        }
    }

    // The grant result is ignored; the app carries on whether or not notifications are allowed.
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    LaunchedEffect(Unit) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // skip the request; the Unit key makes this block run once per entry into composition, not
        // on every recomposition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // 启动时按设置自动连接
        if (model.data.value.settings.autoConnect &&
            VpnController.state.value.status == VpnStatus.STOPPED
        ) {
            // Auto-connect fires only from STOPPED, so a tunnel already running or starting when
            // the UI opens is left alone; the setting is read once, at this moment.
            requireVpn(context, vpnLauncher, pendingGrant) { VpnController.start() }
        }
    }

    // Keyed on the message, so each new non-null toast is shown once and then cleared through the
    // model; a null value does nothing.
    LaunchedEffect(toast) {
        toast?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            model.toastHandled()
        }
    }

    // 一键连接/断开的统一动作（无节点时给出引导而非静默失败）
    val connectToggle = {
        when (vpnState.status) {
            // STARTING is treated like CONNECTED so a tap can cancel a connection still in
            // progress.
            VpnStatus.CONNECTED, VpnStatus.STARTING -> VpnController.stop()
            // Taps while stopping are ignored rather than queued.
            VpnStatus.STOPPING -> {}
            else -> {
                // The remaining states, STOPPED and ERROR, try to connect, but only when at least
                // one node exists.
                if (model.data.value.nodes.isEmpty()) {
                    model.showToast("还没有可用节点，请先在「订阅」页添加订阅或粘贴节点")
                } else {
                    requireVpn(context, vpnLauncher, pendingGrant) { VpnController.start() }
                }
            }
        }
    }

    // 二级页返回键逻辑
    BackHandler {
        // Unwinds one level per press in the same priority as the layout: scan page, then
        // sub-page, then back to HOME; on HOME the task is sent to the background instead of
        // finishing the activity.
        when {
            scanPage -> scanPage = false
            morePage != null -> morePage = null
            tab != Tab.HOME -> tab = Tab.HOME
            else -> (context as? Activity)?.moveTaskToBack(true)
        }
    }

    // The bottom bar is removed while a sub-page or the scan page is open, so the tab cannot
    // change until that overlay is closed.
    Scaffold(
        bottomBar = {
            if (morePage == null && !scanPage) {
                NavigationBar(containerColor = cardBg, tonalElevation = 0.dp) {
                    // Items appear in Tab's declaration order, and the selected item is the
                    // current tab.
                    Tab.entries.forEach { t ->
                        NavigationBarItem(
                            selected = tab == t,
                            onClick = { tab = t },
                            icon = { Icon(t.icon, t.label) },
                            label = { Text(t.label) }
                        )
                    }
                }
            }
        },
        containerColor = appBg,
    ) { pad ->
        if (scanPage) {
            // The scan page takes the whole content area, replacing the header and progress bar as
            // well as the tab screen.
            QrScanScreen(model, onBack = { scanPage = false })
        } else {
        Column(Modifier.fillMaxSize().padding(pad)) {
            if (morePage == null) {
                BrandHeader(vpnState.status)
            } else {
                SubHeader(
                    when (morePage) {
                        MorePage.LOGS -> "运行日志"
                        MorePage.SETTINGS -> "设置"
                        MorePage.ABOUT -> "关于"
                        else -> ""
                    },
                    onBack = { morePage = null }
                )
            }
            // While the model reports busy, a thin indeterminate bar sits under the header, with
            // an optional caption line.
            if (busy) {
                Column(Modifier.fillMaxWidth().background(cardBg)) {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth().height(3.dp),
                        color = brand,
                        trackColor = Color(0xFFE6EAF2),
                    )
                    // testProgress is used whenever it is non-null, even if blank, in which case
                    // no caption shows although busyText may hold text; only a null testProgress
                    // falls back to busyText.
                    val progressText = testProgress ?: busyText
                    if (progressText.isNotBlank()) {
                        Text(
                            progressText,
                            modifier = Modifier.fillMaxWidth().background(cardBg)
                                .padding(horizontal = 16.dp, vertical = 4.dp),
                            color = textSecondary,
                            fontSize = 11.sp
                        )
                    }
                }
            }

            // weight(1f) gives the tab screen all the height left after the header and any
            // progress bar.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (tab) {
                    Tab.HOME -> DashboardScreen(model, onToggle = connectToggle)
                    Tab.NODES -> NodesScreen(model)
                    Tab.SUBS -> SubscriptionsScreen(
                        model,
                        onManual = { tab = Tab.NODES },
                        onScan = { scanPage = true }
                    )
                    Tab.RULES -> RulesScreen(model)
                    // Sub-pages render only under MORE and open only from MoreMenu; since the
                    // bottom bar is hidden while one is open, tab stays MORE until it is closed.
                    Tab.MORE -> when (morePage) {
                        MorePage.LOGS -> LogsScreen(model)
                        MorePage.SETTINGS -> SettingsScreen(model)
                        MorePage.ABOUT -> AboutScreen()
                        null -> MoreMenu(
                            vpnState.status, connectToggle,
                            onLogs = { morePage = MorePage.LOGS },
                            onSettings = { morePage = MorePage.SETTINGS },
                            onAbout = { morePage = MorePage.ABOUT }
                        )
                    }
                }
            }
        }
        }  // end else (main layout)
    }
}

/**
 * Gates any VPN start on system consent: VpnService.prepare returns null when this app is already
 * the approved VPN, so the action runs at once; otherwise the action is parked in pendingGrant and
 * the consent activity is launched, and the launcher callback runs it on approval.
 */
private fun requireVpn(
    context: Context,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    pendingGrant: MutableState<() -> Unit>,
    action: () -> Unit
) {
    val intent = VpnService.prepare(context)
    if (intent == null) {
        action()
    } else {
        pendingGrant.value = action
        launcher.launch(intent)
    }
}

@Composable
private fun BrandHeader(status: VpnStatus) {
    val context = LocalContext.current
    // The logo asset is decoded once per composition of the header; a missing or unreadable file
    // yields null and only the gradient tile is drawn.
    val bmp = remember {
        runCatching { context.assets.open("logo.png").use { BitmapFactory.decodeStream(it) } }.getOrNull()
    }
    // The when covers every VpnStatus with no else, so a new status must be given a colour and
    // label here before this compiles.
    val (statusColor, label) = when (status) {
        VpnStatus.CONNECTED -> success to "已连接"
        VpnStatus.STARTING -> warning to "连接中"
        VpnStatus.STOPPING -> warning to "断开中"
        VpnStatus.ERROR -> danger to "连接失败"
        VpnStatus.STOPPED -> textWeak to "未连接"
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardBg)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(38.dp).clip(RoundedCornerShape(11.dp))
                .background(Brush.linearGradient(listOf(brandGradientA, brandGradientB)))
        ) {
            if (bmp != null) {
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = "星云代理",
                    modifier = Modifier.fillMaxSize().padding(2.dp),
                    contentScale = ContentScale.Crop
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        Column {
            Text(
                "星云代理",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            Text("全协议代理", fontSize = 10.5.sp, color = textWeak)
        }
        // The weighted spacer pushes the status dot and label to the right edge.
        Spacer(Modifier.weight(1f))
        StatusDot(statusColor, size = 9.dp)
        Spacer(Modifier.width(6.dp))
        Text(label, color = statusColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun SubHeader(title: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardBg)
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An explicit interaction source lets the ripple indication be passed to clickable;
        // remembering it keeps the same source across recompositions.
        val src = remember { MutableInteractionSource() }
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(12.dp))
                .clickable(interactionSource = src, indication = ripple(), onClick = onBack),
            contentAlignment = Alignment.Center
        ) { Icon(Icons.Filled.ArrowBack, "返回", tint = textSecondary) }
        Text(
            title,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun MoreMenu(
    status: VpnStatus,
    onToggle: () -> Unit,
    onLogs: () -> Unit,
    onSettings: () -> Unit,
    onAbout: () -> Unit
) {
    // Three navigation rows, then a full-width button that calls the same connectToggle as the
    // dashboard.
    Column(Modifier.fillMaxSize().background(appBg).padding(16.dp)) {
        MenuRow(Icons.Filled.Article, "运行日志", "查看、导出与清理运行日志", onLogs)
        Spacer(Modifier.height(10.dp))
        MenuRow(Icons.Filled.Settings, "设置", "自动连接、IPv6、订阅更新、日志保留", onSettings)
        Spacer(Modifier.height(10.dp))
        MenuRow(Icons.Filled.Info, "关于", "版本、功能与免责声明", onAbout)
        Spacer(Modifier.height(24.dp))
        // 一键连接/断开 主按钮
        val src = remember { MutableInteractionSource() }
        // CONNECTED and STARTING, the states connectToggle stops, get the soft danger fill and the
        // disconnect label; every other state shows the brand gradient and the connect label.
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(
                    if (status == VpnStatus.CONNECTED || status == VpnStatus.STARTING)
                        SolidColor(dangerSoft)
                    else Brush.linearGradient(listOf(brandGradientA, brandGradientB))
                )
                .clickable(interactionSource = src, indication = ripple(), onClick = onToggle)
                .padding(vertical = 15.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                if (status == VpnStatus.CONNECTED || status == VpnStatus.STARTING) "断开代理"
                else "立即连接",
                color = if (status == VpnStatus.CONNECTED || status == VpnStatus.STARTING)
                    danger else Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

@Composable
private fun MenuRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    val src = remember { MutableInteractionSource() }
    // The whole row is one click target; clip comes before background and clickable, so both the
    // fill and the ripple keep the rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .clickable(interactionSource = src, indication = ripple(), onClick = onClick)
            .padding(15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(11.dp))
                .background(Brush.linearGradient(listOf(brandGradientA, brandGradientB))),
            contentAlignment = Alignment.Center
        ) { Icon(icon, null, Modifier.size(21.dp), tint = Color.White) }
        Spacer(Modifier.width(13.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(subtitle, fontSize = 11.5.sp, color = textWeak, modifier = Modifier.padding(top = 2.dp))
        }
    }
}
