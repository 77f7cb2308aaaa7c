/*
 * Runs the proxy as an Android VPN foreground service that starts one of two cores each time. One
 * is a sing-box core driven through a libbox CommandServer, which calls back into this class as
 * its PlatformInterface to open the TUN device, list interfaces and request reload or stop. The
 * other is an xray core that is handed a TUN descriptor this class builds itself. Intents arrive
 * at onStartCommand, which promotes the service to foreground and dispatches start0, reload0 or
 * shutdown onto an IO coroutine scope. The fields commandServer, pfd, currentCore and stopping
 * decide what reload and shutdown do, and once stopping is set, later start and reload intents are
 * dropped.
 */
package com.mivator.proxy.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.system.OsConstants

import com.mivator.proxy.App
import com.mivator.proxy.R
import com.mivator.proxy.data.AppData
import com.mivator.proxy.data.ConfigValidator
import com.mivator.proxy.data.FileLogger
import com.mivator.proxy.data.SingBoxConfig
import com.mivator.proxy.data.XrayConfig
import com.mivator.proxy.ui.MainActivity

import io.nekohasekai.libbox.BridgeOptions
import io.nekohasekai.libbox.BridgeSession
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.ShellSession
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * 原生 VPN 前台服务。
 *
 * 【sing-box 核心】通过 CommandServer 启停（openTun 才建 TUN）：
 *  1. 启动前台通知
 *  2. startOrReloadService(configJson, OverrideOptions)
 *  3. 回调 openTun() 时 Builder.establish() 建立 VPN 隧道
 *  4. reload: 重载配置（不断开已建隧道）
 *  5. stop: closeService + 撤销 VPN
 *
 * 【xray 核心】：
 *  1. establishXrayTun() 建立 TUN，把 fd 交给 XrayCore.controller() 启动核心
 *  2. 配置由 XrayConfig.build() 拼成 xray JSON
 */
class XingVpnService : VpnService(), PlatformInterface, CommandServerHandler {

  /**
   * Created on the first sing-box start and reused by later startOrReloadService calls; shutdown
   * closes it and sets it to null, which turns reload0's sing-box branch into an early return.
   */
  private var commandServer: CommandServer? = null
  /**
   * Holds the TUN descriptor established most recently, by openTun for sing-box or by
   * establishXrayTun for xray, so that shutdown and onDestroy can close it.
   */
  private var pfd: ParcelFileDescriptor? = null
  /**
   * The SupervisorJob keeps one failing child from cancelling its siblings, such as the traffic
   * poller and the watchdog; the scope itself is cancelled only in onDestroy.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * Main-thread handler used only by serviceStop, to post the teardown instead of running it
   * inside the core's callback.
   */
  private val main = Handler(Looper.getMainLooper())
  /** 当前活跃的核心名；空串表示未运行 */
  @Volatile private var currentCore: String = ""
  /** true 后：拒绝新的启动/重载请求 */
  @Volatile private var stopping: Boolean = false

  // 只读轮询状态（不干预 sing-box 流量）
  private var trafficJob: Job? = null
  /**
   * Cumulative counters from the previous poll; each tick subtracts them to get a delta, and
   * shutdown zeroes them so the next session starts counting from zero.
   */
  private var lastUp: Long = 0
  private var lastDown: Long = 0

  // 网络探测自愈：核心活着但选中线路出不了网 → 自动重载
  private var watchdogJob: Job? = null

  // ======== Service 生命周期 ========

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Runs on every command so the channel exists before any notification below is built or
    // posted.
    createChannel()

    // ACTION_NOTIFY 仅用于刷新通知文案，不得触发任何启动/停止
    if (intent?.action == ACTION_NOTIFY) {
      // When no core is running the intent only returns and posts nothing, so a stopped service
      // never shows a "connected" text.
      if (currentCore.isNotEmpty()) {
        // Name priority is the controller's current node, then the store's selected node, then the
        // "auto select" label.
        val name = VpnController.state.value.currentNodeName.ifBlank {
          App.instance.store.selectedNode()?.name ?: "自动选择"
        }
        notifyForeground(notification("已连接 · $name"))
      }
      return START_NOT_STICKY
    }

    // 真实启动/重载/停止请求都立刻 startForeground
    startForegroundCompat(notification("正在启动代理…"))

    // Stop and reload return inside this when; every other action, including ACTION_START and a
    // null intent, falls through to the start path.
    when (intent?.action) {
      ACTION_STOP -> {
        // Set before the launch, so a start0 already queued on the scope sees it and bails out
        // instead of rebuilding the tunnel mid-teardown.
        stopping = true
        // The finally block makes stopSelf run even when shutdown throws.
        scope.launch { try { shutdown() } finally { stopSelf() } }
        return START_NOT_STICKY
      }
      ACTION_RELOAD -> {
        if (!stopping) scope.launch { reload0() }
        return START_NOT_STICKY
      }
    }

    // 停止过程中收到的 START 一律忽略，避免半拆除的中间态被再次触发启动
    if (stopping) {
      FileLogger.w("Vpn", "服务正在停止，忽略本次启动请求")
      stopSelf()
      return START_NOT_STICKY
    }
    // start0 runs on the IO scope because building config and starting a core block.
    scope.launch { start0() }
    return START_NOT_STICKY
  }

  /**
   * Picks the core from the whole node list and the selected id, then delegates; any exception
   * from either path is logged, reported through onError and followed by a full shutdown and
   * stopSelf, so a half-built tunnel is not left behind.
   */
  private fun start0() {
    // 开始任何重活前先确认没人已请求停止
    if (stopping) {
      FileLogger.w("Vpn", "停止过程中，放弃启动")
      return
    }
    try {
      VpnController.onStarting()
      // One snapshot of the store; edits made after this point only take effect through reload.
      val data = App.instance.store.data.value

      if (data.nodes.isEmpty()) {
        FileLogger.w("Vpn", "还没有可用节点，请先添加订阅或手动添加节点")
        VpnController.onError("还没有可用节点，请先添加订阅或手动添加节点")
        shutdown()
        stopSelf()
        return
      }

      // A blank id is treated as no selection, so "" becomes null and the config falls back to
      // automatic choice.
      val selId = data.settings.selectedNodeId?.takeIf { it.isNotBlank() }

      // 按节点决定使用的核心
      val core = XrayConfig.effectiveCore(data.nodes.toList(), selId)
      // Only the exact string "xray" picks the xray path; any other result goes to sing-box.
      if (core == "xray") {
        startXray(data, selId)
      } else {
        startSingbox(data, selId)
      }
    } catch (e: Exception) {
      FileLogger.e("Vpn", "核心启动失败", e)
      VpnController.onError("连接失败：${e.message ?: "未知错误"}")
      shutdown()
      stopSelf()
    }
  }

  /** sing-box 内核路径 */
  private fun startSingbox(data: AppData, selId: String?) {
    val app = App.instance
    // 只用 singbox 内核的节点，剔除无效节点，不阻断整体启动
    val sbNodes = data.nodes.filter { XrayConfig.coreOf(it) == "singbox" }
    // prune splits the sing-box nodes into usable and invalid lists using the same settings, rules
    // directory and selection that the config build will use.
    val (usableNodes, invalidNodes) =
      ConfigValidator.prune(sbNodes, data.settings, app.rulesDir(), selId)
    if (invalidNodes.isNotEmpty()) {
      // Invalid nodes are deleted from the store itself, not just skipped, so they are gone on the
      // next start or reload too.
      invalidNodes.forEach { app.store.deleteNode(it.id) }
      FileLogger.i(
        "校验",
        "已自动清理 ${invalidNodes.size} 个无法使用的无效节点：${invalidNodes.joinToString("、") { it.name }}",
      )
    }
    // For example, if every sing-box node fails validation, the start is reported as an error and
    // the service stops itself.
    if (usableNodes.isEmpty()) {
      FileLogger.w("Vpn", "没有可正常启动的节点，请检查节点或订阅")
      VpnController.onError("没有可正常启动的节点，请检查节点或订阅")
      shutdown()
      stopSelf()
      return
    }
    val configJson = SingBoxConfig.build(usableNodes, data.settings, app.rulesDir(), selId)
    FileLogger.i("Vpn", "启动 sing-box 核心，有效节点数 ${usableNodes.size}")
    // The server is created and started once, before its first use; a later start reuses it.
    if (commandServer == null) {
      val server = Libbox.newCommandServer(this, this)
      server.start()
      commandServer = server
    }
    // Per the class comment, the core calls openTun on this instance during this call to build the
    // TUN device.
    commandServer!!.startOrReloadService(configJson, OverrideOptions())
    // Set only after startOrReloadService returns normally, so ACTION_NOTIFY and reload0 treat the
    // service as running only after a successful start.
    currentCore = "singbox"
    // 成功才更新状态/通知；此前失败路径已由 onError 处理
    val effNode = app.store.selectedNode()
    val effName = effNode?.name ?: "自动选择"
    VpnController.onStarted(effNode?.id, effName, "singbox")
    notifyForeground(notification("已连接 · $effName"))
    FileLogger.i("Vpn", "sing-box 核心启动成功，隧道已建立")
    // Both background loops are started only here, on the sing-box path.
    startTrafficLoop()
    startWatchdog()
  }

  /** xray 内核路径 */
  private fun startXray(data: AppData, selId: String?) {
    val app = App.instance
    // 只用 xray 内核的节点
    val xrayNodes = data.nodes.filter { XrayConfig.coreOf(it) == "xray" }
    if (xrayNodes.isEmpty()) {
      FileLogger.w("Vpn", "没有 xray 内核可承载的节点，请检查节点")
      VpnController.onError("没有 xray 内核可承载的节点，请检查节点")
      shutdown()
      stopSelf()
      return
    }
    // Unlike the sing-box path, xray nodes are not pruned or validated before the build.
    val xrayConfigJson = XrayConfig.build(xrayNodes, data.settings, selId)
    FileLogger.i("Vpn", "启动 xray 核心，节点数 ${xrayNodes.size}")

    // 建立 TUN 隧道，拿到 fd 传给 xray 核心
    val tunPfd = establishXrayTun()
    // Only the raw int fd is passed; the ParcelFileDescriptor stays here.
    XrayCore.controller().startLoop(xrayConfigJson, tunPfd.fd)
    currentCore = "xray"
    // Falls back to the first xray node when selId is null or names a sing-box node; for example,
    // a selected sing-box node leads to xray node one being reported.
    val effNode = xrayNodes.firstOrNull { it.id == selId } ?: xrayNodes.first()
    VpnController.onStarted(effNode.id, effNode.name, "xray")
    notifyForeground(notification("已连接 · ${effNode.name}"))
    FileLogger.i("Vpn", "xray 核心启动成功，隧道已建立")
    // xray 路径不启动流量轮询和自愈检测
  }

  /** 建立 xray TUN 隧道（Android VPN Service），返回 fd */
  private fun establishXrayTun(): ParcelFileDescriptor {
    // prepare returns a consent Intent when the user has not granted VPN permission; a service
    // cannot show it, so this throws and start0's catch tears everything down.
    if (prepare(this) != null) {
      throw IllegalStateException("android: 缺少 VPN 授权")
    }
    val builder = Builder()
      .setSession("星云代理")
      .setMtu(1500)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      builder.setMetered(false)
    }
    // Fixed private addresses: a /30 for IPv4 and a /126 for IPv6.
    builder.addAddress("172.19.0.1", 30)
    builder.addAddress("fdfe:dcba:9876::1", 126)
    // 路由所有流量到 TUN
    builder.addRoute("0.0.0.0", 0)
    builder.addRoute("::", 0)
    builder.addDnsServer("1.1.1.1")
    builder.addDnsServer("8.8.8.8")

    // establish returns null when the app is not prepared or the permission was revoked; that case
    // is turned into an exception.
    val tunPfd = builder.establish()
      ?: throw IllegalStateException("android: VPN 建立失败（未授权或被撤销）")
    pfd = tunPfd
    FileLogger.i("Vpn", "xray TUN 隧道已建立 fd=${tunPfd.fd}")
    return tunPfd
  }

  /** 热重载配置（隧道保持，只重读配置并应用） */
  private fun reload0() {
    // xray 内核配置变更时直接重启
    if (currentCore == "xray") {
      FileLogger.i("Vpn", "xray 内核配置变更 → 重启")
      // xray has no hot reload here, so the core is fully stopped and started again.
      shutdown()
      // shutdown dropped the foreground state, so the restart takes it again.
      startForegroundCompat(notification("正在启动代理…"))
      // start0 rereads the store, so a new selection can move the service onto the sing-box path.
      start0()
      return
    }
    // Returns when no sing-box server exists, for example when reload arrives before any start or
    // after shutdown.
    val server = commandServer ?: return
    try {
      val app = App.instance
      val data = app.store.data.value
      // An empty node list leaves the running config untouched.
      if (data.nodes.isEmpty()) return
      val selId = data.settings.selectedNodeId?.takeIf { it.isNotBlank() }
      // 热重载前同样做静默校验，避免重载时带入无效节点；与启动时一样只取 sing-box 内核的节点
      val (usableNodes, invalidNodes) =
        ConfigValidator.prune(data.nodes.filter { XrayConfig.coreOf(it) == "singbox" }, data.settings, app.rulesDir(), selId)
      if (invalidNodes.isNotEmpty()) {
        invalidNodes.forEach { app.store.deleteNode(it.id) }
        FileLogger.i(
          "校验",
          "热重载前已自动清理 ${invalidNodes.size} 个无效节点",
        )
      }
      if (usableNodes.isEmpty()) return // 没有可用节点保留原配置
      val configJson = SingBoxConfig.build(
        usableNodes, data.settings, app.rulesDir(),
        selId
      )
      // The same server reloads in place; the controller state and the notification are refreshed
      // only after this call succeeds.
      server.startOrReloadService(configJson, OverrideOptions())
      val effNode = app.store.selectedNode()
      val effName = effNode?.name ?: "自动选择"
      VpnController.onStarted(effNode?.id, effName, "singbox")
      notifyForeground(notification("已连接 · $effName"))
      FileLogger.i("Vpn", "配置已热重载")
    } catch (e: Exception) {
      // Failures are only logged, so the previous config keeps running and the state stays as it
      // was; the watchdog also relies on this method.
      FileLogger.e("Vpn", "热重载失败", e)
    }
  }

  /**
   * Builds a sing-box config from every node without the core filter or pruning that the start and
   * reload paths apply.
   */
  private fun buildConfig(): String {
    val app = App.instance
    val data = app.store.data.value
    val selId = data.settings.selectedNodeId.takeIf { !it.isNullOrBlank() }
    return SingBoxConfig.build(
      data.nodes.toList(), data.settings, app.rulesDir(),
      selId
    )
  }

  /**
   * Teardown order: both loops are cancelled first so that neither can trigger a reload
   * mid-teardown, then the sing-box server and the xray core stop, the TUN fd closes, state resets
   * and foreground is dropped. Each sing-box and fd step checks for null, so calling this
   * repeatedly is tolerated.
   */
  internal fun shutdown() {
    trafficJob?.cancel()
    trafficJob = null
    // 关闭自愈检测，杜绝残余重连把隧道再拽起来
    watchdogJob?.cancel()
    watchdogJob = null
    // closeService 失败只记录，close 的异常吞掉，都不向外抛
    try { commandServer?.closeService() } catch (t: Throwable) { FileLogger.e("Vpn", "closeService 失败", t) }
    runCatching { commandServer?.close() }
    // 停止 sing-box 核心
    commandServer = null
    // 停止 xray 核心
    XrayCore.stop()
    // The descriptor is closed after both cores have been stopped.
    runCatching { pfd?.close() }
    pfd = null
    currentCore = ""
    // 收尾网络监听，避免残留 NetworkCallback
    DefaultNetworkMonitor.stop(this)
    lastUp = 0; lastDown = 0
    VpnController.onStopped()
    FileLogger.i("Vpn", "核心已停止，隧道已撤销，网络已恢复")
    // This also removes the notification, so a restart must call startForegroundCompat again, as
    // reload0 does.
    runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
  }

  /**
   * Called by the system when another VPN takes over or the user revokes permission; teardown runs
   * on the IO scope.
   */
  override fun onRevoke() {
    // VPN 权限被系统撤销 → 收拾残局并退出服务
    FileLogger.w("Vpn", "VPN 权限被系统撤销")
    scope.launch { shutdown(); stopSelf() }
  }

  /**
   * Repeats the teardown because the service can be destroyed without passing through shutdown.
   */
  override fun onDestroy() {
    super.onDestroy()
    runCatching { pfd?.close() }
    pfd = null
    // 停服路径里可能已关过一次；这里在后台兜底 closeService + close，
    // 异常吞掉，且不阻塞 onDestroy
    // 用独立线程：scope 随即被取消，放在 scope 里的关闭可能永远不会执行
    Thread { runCatching { commandServer?.closeService(); commandServer?.close() } }.start()
    DefaultNetworkMonitor.stop(this)
    // 停止 xray 核心（兜底，防止残留）
    XrayCore.stop()
    currentCore = ""
    VpnController.onStopped()
    // Cancelled last; this also kills any traffic or watchdog job still running.
    scope.cancel()
  }

  // ======== Traffic Polling（只读） ========

  private fun startTrafficLoop() {
    // Cancels a previous poller so a restart does not run two loops that update the same counters.
    trafficJob?.cancel()
    trafficJob = scope.launch {
      // 等 Clash API 就绪后再开始轮询，最多约 6 秒
      var boot = 0
      // At most 20 tries of 300 ms each, about 6 s; polling proceeds even if the API never
      // answers.
      while (boot < 20 && ClashApi.version() == null) { delay(300); boot++ }
      if (!isActive) return@launch
      delay(2000)
      while (isActive) {
        val t = ClashApi.totals()
        if (t != null) {
          // Dividing the delta by the 2 s tick gives a per-second rate; for example, upload totals
          // going from 10000 to 14000 report 2000. coerceAtLeast(0) keeps a counter that dropped
          // after a reload from going negative.
          val up = (t.upload  - lastUp  ).coerceAtLeast(0) / 2  // 2 秒窗口
          val down = (t.download - lastDown).coerceAtLeast(0) / 2
          lastUp = t.upload; lastDown = t.download
          VpnController.onTraffic(up, down, t.upload, t.download, t.connections)
        }
        delay(2000)
      }
    }
  }

  // ======== 网络探测自愈（Watchdog） ========
  //
  // 仅在 sing-box 核心下工作：
  //  - 每 20s 探测一次当前线路
  //  - 连续 3 次探测失败才主动 reload
  //  - reload 后冷却 90s 再继续探测
  private fun startWatchdog() {
    // Cancels an earlier watchdog so that only one watchdog probes at a time.
    watchdogJob?.cancel()
    watchdogJob = scope.launch {
      var boot = 0
      while (boot < 20 && ClashApi.version() == null) { delay(300); boot++ }
      if (!isActive) return@launch
      // A 20 s grace period after the API comes up, before the first probe.
      delay(20_000)
      var consecutiveFails = 0
      while (isActive) {
        // A core other than sing-box counts as healthy, which resets the failure streak.
        if (currentCore != "singbox" || probeCurrentRoute()) {
          consecutiveFails = 0
        } else if (++consecutiveFails >= 3) {
          FileLogger.w("Vpn", "检测到隧道中断（核心存活但无法出网），自动重连…")
          // runCatching keeps an exception from escaping reload0 and ending the loop.
          runCatching { reload0() }
          consecutiveFails = 0
          delay(90_000) // 自愈冷却
        }
        delay(20_000)
      }
    }
  }

  /**
   * Tries the URLs in order and stops at the first success. With a known node id it measures that
   * node's tag, otherwise the "auto" group; a negative delay means failure. Each probe allows 10
   * s, so a full failure can take about 30 s.
   */
  private fun probeCurrentRoute(): Boolean {
    val urls = listOf(
      "http://www.gstatic.com/generate_204",
      "http://cp.cloudflare.com/generate_204",
      "https://www.baidu.com/",
    )
    val nodeId = VpnController.state.value.currentNodeId
    for (url in urls) {
      val ok = if (nodeId != null) {
        ClashApi.delay(SingBoxConfig.nodeTag(nodeId), url, 10_000) >= 0
      } else {
        ClashApi.groupDelay("auto", url, 10_000)
      }
      if (ok) return true
    }
    return false
  }

  // ======== PlatformInterface ========

  override fun openTun(options: TunOptions): Int {
    if (prepare(this) != null) {
      throw IllegalStateException("android: 缺少 VPN 授权")
    }

    val builder = Builder()
      .setSession("星云代理")
      .setMtu(options.mtu)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      builder.setMetered(false)
    }

    val inet4Address = options.inet4Address
    while (inet4Address.hasNext()) {
      val address = inet4Address.next()
      builder.addAddress(address.address(), address.prefix())
    }

    val inet6Address = options.inet6Address
    while (inet6Address.hasNext()) {
      val address = inet6Address.next()
      builder.addAddress(address.address(), address.prefix())
    }

    // Without autoRoute only addresses are set: no DNS servers, routes or per-app rules.
    if (options.autoRoute) {
      if (options.dnsMode.value != "disabled") {
        val dnsServerAddress = options.dnsServerAddress
        while (dnsServerAddress.hasNext()) {
          // The zone suffix is removed first, for example fe80::1%wlan0 becomes fe80::1.
          builder.addDnsServer(stripZone(dnsServerAddress.next()))
        }
      }

      // API 33 added excludeRoute, so there the route list is applied together with explicit
      // exclusions; older versions use the core's precomputed route ranges.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        addRoutes(builder, options.inet4RouteAddress, options.inet4Address, "0.0.0.0", 0)
        addRoutes(builder, options.inet6RouteAddress, options.inet6Address, "::", 0)
        val inet4RouteExclude = options.inet4RouteExcludeAddress
        while (inet4RouteExclude.hasNext()) {
          val route = inet4RouteExclude.next()
          builder.excludeRoute(IpPrefix(InetAddress.getByName(route.address()), route.prefix()))
        }
        val inet6RouteExclude = options.inet6RouteExcludeAddress
        while (inet6RouteExclude.hasNext()) {
          val route = inet6RouteExclude.next()
          builder.excludeRoute(IpPrefix(InetAddress.getByName(route.address()), route.prefix()))
        }
      } else {
        addRoutes(builder, options.inet4RouteRange, options.inet4Address, "0.0.0.0", 0)
        addRoutes(builder, options.inet6RouteRange, options.inet6Address, "::", 0)
      }

      // 单个包名添加失败时忽略，不影响隧道建立
      val includePackage = options.includePackage
      while (includePackage.hasNext()) {
        // This also swallows the UnsupportedOperationException that Android throws when allowed
        // and disallowed applications are mixed on one Builder.
        runCatching { builder.addAllowedApplication(includePackage.next()) }
      }
      val excludePackage = options.excludePackage
      while (excludePackage.hasNext()) {
        runCatching { builder.addDisallowedApplication(excludePackage.next()) }
      }
    }

    val tun = builder.establish()
      ?: throw IllegalStateException("android: VPN 建立失败（未授权或被撤销）")
    pfd = tun
    FileLogger.i("Vpn", "TUN 隧道已建立 fd=${tun.fd}")
    return tun.fd
  }

  /**
   * Explicit routes take priority; otherwise a default route is added only when that family has an
   * address, so without an IPv6 address no ::/0 route is added and IPv6 stays outside the tunnel.
   */
  private fun addRoutes(
    builder: Builder,
    routes: RoutePrefixIterator,
    addresses: RoutePrefixIterator,
    fallbackAddr: String,
    fallbackPrefix: Int,
  ) {
    if (routes.hasNext()) {
      while (routes.hasNext()) {
        val route = routes.next()
        builder.addRoute(route.address(), route.prefix())
      }
    } else if (addresses.hasNext()) {
      builder.addRoute(fallbackAddr, fallbackPrefix)
    }
  }

  override fun autoDetectInterfaceControl(fd: Int) {
    // protect sends the core's own socket through the underlying network, so its outbound traffic
    // does not loop back into the tunnel.
    protect(fd)
  }

  override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
    DefaultNetworkMonitor.start(this, listener)
  }

  override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
    // The listener argument is ignored; the single monitor is stopped.
    DefaultNetworkMonitor.stop(this)
  }

  /**
   * Joins ConnectivityManager networks with Java NetworkInterface entries by name; a network
   * missing link properties, capabilities, an interface name or a matching Java interface is
   * skipped.
   */
  override fun getInterfaces(): NetworkInterfaceIterator {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val javaInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
    val interfaces = arrayListOf<io.nekohasekai.libbox.NetworkInterface>()

    for (network in cm.allNetworks) {
      val linkProperties = cm.getLinkProperties(network) ?: continue
      val capabilities = cm.getNetworkCapabilities(network) ?: continue
      val ifaceName = linkProperties.interfaceName ?: continue
      val javaIface = javaInterfaces.find { it.name == ifaceName } ?: continue

      val boxIface = io.nekohasekai.libbox.NetworkInterface().apply {
        name = ifaceName
        dnsServer = StringIteratorImpl(linkProperties.dnsServers.mapNotNull { it.hostAddress?.let(::stripZone) })
        gateway = StringIteratorImpl(
          linkProperties.routes
            .filter { it.destination.prefixLength == 0 }
            .mapNotNull { it.gateway?.hostAddress?.let(::stripZone) },
        )
        // The first match wins, so a network with both Wi-Fi and cellular transports reports 0.
        type = when {
          capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
          capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
          capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
          else -> 3
        }
        index = javaIface.index
        // Reading the MTU can throw SocketException; the field then keeps its default.
        runCatching { mtu = javaIface.mtu }
        addresses = StringIteratorImpl(
          javaIface.interfaceAddresses.mapNotNull { addr ->
            addr.address?.hostAddress?.let { "${stripZone(it)}/${addr.networkPrefixLength}" }
          },
        )

        var iFlags = 0
        // UP and RUNNING come from the internet capability, not from the kernel's link state.
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
          iFlags = iFlags or OsConstants.IFF_UP or OsConstants.IFF_RUNNING
        }
        if (javaIface.isLoopback) iFlags = iFlags or OsConstants.IFF_LOOPBACK
        if (javaIface.isPointToPoint) iFlags = iFlags or OsConstants.IFF_POINTOPOINT
        if (javaIface.supportsMulticast()) iFlags = iFlags or OsConstants.IFF_MULTICAST
        flags = iFlags
        // Metered is the inverse of NOT_METERED.
        setMetered(!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
      }
      interfaces.add(boxIface)
    }

    return NetworkInterfaceIteratorImpl(interfaces)
  }

  /**
   * Example: "fe80::1%wlan0" gives "fe80::1"; a string without '%' is returned unchanged.
   */
  private fun stripZone(address: String): String {
    val index = address.indexOf('%')
    return if (index >= 0) address.substring(0, index) else address
  }

  override fun findConnectionOwner(
    ipProtocol: Int, sourceAddress: String, sourcePort: Int,
    destinationAddress: String, destinationPort: Int
  ): ConnectionOwner = throw UnsupportedOperationException("不支持查找连接属主")

  override fun useProcFS(): Boolean = false

  override fun writeDebugMessage(message: String?) {
    if (!message.isNullOrBlank()) {
      FileLogger.d("sing-box", message)
    }
  }

  /**
   * Blocks the core's calling thread until reload0 finishes on the IO dispatcher.
   */
  override fun serviceReload() = runBlocking(Dispatchers.IO) { reload0() }

  // sing-box 触发的"停止服务"路径
  override fun serviceStop() {
    FileLogger.w("Vpn", "核心请求停止服务")
    // Posting to the main handler first lets serviceStop return at once, before closeService runs
    // on the IO scope.
    main.post { scope.launch { shutdown(); stopSelf() } }
  }

  /**
   * Reports the system proxy as unavailable and disabled; the matching setter does nothing.
   */
  override fun getSystemProxyStatus(): SystemProxyStatus =
    SystemProxyStatus().apply {
      setAvailable(false)
      setEnabled(false)
    }

  override fun setSystemProxyEnabled(isEnabled: Boolean) = Unit

  // ======== 未实现的 PlatformInterface 方法 ========
  override fun usePlatformBridge(): Boolean = false
  override fun usePlatformAutoDetectInterfaceControl(): Boolean = true
  override fun underNetworkExtension(): Boolean = false
  override fun includeAllNetworks(): Boolean = false
  override fun readWIFIState(): WIFIState? = null
  override fun closeNeighborMonitor(listener: NeighborUpdateListener?) {}
  override fun registerMyInterface(name: String?) {}
  override fun localDNSTransport(): LocalDNSTransport? = null
  override fun tailscaleHostname(): String = ""
  override fun usePlatformShell(): Boolean = false
  override fun checkPlatformShell() = throw UnsupportedOperationException("不支持 shell")
  override fun openShellSession(
    user: PlatformUser?, cwd: String?, command: StringIterator?,
    name: String?, width: Int, height: Int
  ): ShellSession? = throw UnsupportedOperationException("不支持 shell")
  override fun lookupUser(userName: String?): PlatformUser? =
    throw UnsupportedOperationException("不支持 lookupUser")
  override fun lookupSFTPServer(): String? = throw UnsupportedOperationException("不支持 SFTP")
  override fun readSystemSSHHostKey(): String? = throw UnsupportedOperationException("不支持 SSH host key")
  override fun clearDNSCache() {}
  override fun triggerNativeCrash() {}
  override fun sendNotification(notification: io.nekohasekai.libbox.Notification?) {}
  override fun startNeighborMonitor(listener: NeighborUpdateListener?) {}
  override fun cancelNotification(identifier: String?, typeID: Int) {}
  override fun connectSSHAgent(): Int = -1
  override fun createBridge(options: BridgeOptions?): BridgeSession? =
    throw UnsupportedOperationException("不支持 bridge")

  // ======== Notification ========

  private fun createChannel() {
    // Notification channels exist only from API 26; older versions need none.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(
        CHANNEL, "星云代理运行状态",
        NotificationManager.IMPORTANCE_LOW
      ).apply {
        description = "代理服务前台常驻通知"
        setShowBadge(false)
      }
      (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .createNotificationChannel(channel)
    }
  }

  private fun notification(text: String): Notification {
    // Request code 0 with UPDATE_CURRENT makes every notification share one PendingIntent; the
    // immutable flag is required from API 31.
    val mainIntent = PendingIntent.getActivity(
      this, 0,
      Intent(this, MainActivity::class.java),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, CHANNEL)
    } else {
      Notification.Builder(this)
    }
    return builder
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle("星云代理")
      .setContentText(text)
      .setOngoing(true)
      .setContentIntent(mainIntent)
      .build()
  }

  /** onStartCommand 第一时间调用，满足 O 起的前台服务要求。 */
  private fun startForegroundCompat(n: Notification) {
    // Uses the same NOTIF_ID as notifyForeground, so later updates replace this notification
    // instead of adding another.
    startForeground(NOTIF_ID, n)
  }

  /** 更新前台通知内容（不改变前台状态）。 */
  private fun notifyForeground(n: Notification) {
    // Failures are ignored so that a status update never breaks a start or reload.
    runCatching {
      val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      nm.notify(NOTIF_ID, n)
    }
  }

  // Companion 控制入口
  companion object {
    private const val CHANNEL = "mivator_vpn"
    /**
     * A single fixed id shared by the foreground call and every update.
     */
    private const val NOTIF_ID = 1001
    const val ACTION_START = "com.mivator.proxy.START"
    const val ACTION_STOP = "com.mivator.proxy.STOP"
    const val ACTION_RELOAD = "com.mivator.proxy.RELOAD"
    const val ACTION_NOTIFY = "com.mivator.proxy.NOTIFY"

    fun start(ctx: Context) {
      // Only start uses startForegroundService; the other actions use startService, yet
      // onStartCommand still promotes every non-notify request to foreground.
      ctx.startForegroundService(Intent(ctx, XingVpnService::class.java).setAction(ACTION_START))
    }

    fun stop(ctx: Context) {
      ctx.startService(Intent(ctx, XingVpnService::class.java).setAction(ACTION_STOP))
    }

    fun reload(ctx: Context) {
      ctx.startService(Intent(ctx, XingVpnService::class.java).setAction(ACTION_RELOAD))
    }

    /** 触发一次通知刷新（不启停）。 */
    fun refreshNotification(ctx: Context) {
      // ACTION_NOTIFY never calls startForeground, so it is sent with plain startService.
      ctx.startService(Intent(ctx, XingVpnService::class.java).setAction(ACTION_NOTIFY))
    }
  }
}
