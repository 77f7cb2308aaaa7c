/*
 * Checks an update server for a newer APK, downloads it into app-private storage, verifies its
 * SHA-256 when one is given and hands it to the system installer, publishing every step through
 * one StateFlow. check() fetches the manifest with OkHttp, first direct and then through the HTTP
 * proxy on localhost, and only when both yield nothing falls back to RawNoSni, a hand-written
 * HTTP/1.1-over-TLS client that sends no SNI but still verifies the certificate chain and
 * hostname. download() needs the apkUrl a successful check() stored, and install() needs the file
 * that download() or check() put in the state. All network work runs on one IO scope.
 */
package com.mivator.proxy.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.PushbackInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 轻量自更新：
 * 1. 从服务器 latest.json 读取最新版本（优先取 android 段）；先直连，拿不到再走一次本地代理兜底。
 * 2. 下载 APK 到应用私有目录，校验 sha256 后用 FileProvider 拉起系统安装器完成更新。
 */
object UpdateManager {

    // The update server; the JVM property mivator.update.base points it elsewhere (a local stand-in).
    private val BASE = System.getProperty("mivator.update.base", "https://updates.example/")
    /**
     * Plain string concatenation, not URL resolution: BASE has to end with a slash, as the default
     * does, for this and for relative APK urls in parseManifest to form valid paths.
     */
    private val MANIFEST_URL = BASE + "latest.json"
    private const val UA = "MivaTorProxy-Update/1.0"
    /**
     * Port of the local mixed proxy that both OkHttp clients route through when withGlobalProxy is
     * true; it comes from the shared proxy configuration object.
     */
    private const val MIXED_PORT = SingBoxConfig.MIXED_PORT

    /**
     * check() moves IDLE to CHECKING and then to UP_TO_DATE, AVAILABLE, READY or ERROR; download()
     * moves to DOWNLOADING and ends in READY, or back in AVAILABLE on failure.
     */
    enum class Phase { IDLE, CHECKING, UP_TO_DATE, AVAILABLE, DOWNLOADING, READY, ERROR }

    /**
     * Immutable snapshot that is replaced whole or via copy; progress is -1 when unknown or idle,
     * 0..99 while downloading and 100 once READY.
     */
    data class State(
        val phase: Phase = Phase.IDLE,
        val latestCode: Int = 0,
        val latestVersion: String = "",
        val notes: String = "",
        val apkUrl: String = "",
        val size: Long = 0,
        val sha256: String = "",
        val progress: Int = -1,
        val downloaded: File? = null,
        val message: String = "",
    ) {
        /**
         * The same comparison against 175 is repeated in check() when it picks the phase, so the
         * two have to change together.
         */
        val hasUpdate: Boolean get() = latestCode > 175
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * SupervisorJob keeps a failed check or download from cancelling the scope, so later jobs can
     * still launch; the IO dispatcher carries the blocking socket and file calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Kept only so a new run can cancel the job it replaces.
     */
    private var checkJob: Job? = null
    private var downloadJob: Job? = null

    // 获取系统信任管理器（用于直连 HTTPS 时的证书链校验）
    private fun systemTrustManager(): X509TrustManager {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(null as KeyStore?)
        return tmf.trustManagers.first { it is X509TrustManager } as X509TrustManager
    }

    // 检查阶段：短超时；withGlobalProxy 为 true 时走本地代理。
    private fun manifestClient(withGlobalProxy: Boolean): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
        if (withGlobalProxy) {
            // OkHttp reaches HTTPS targets through an HTTP proxy with CONNECT, so TLS still
            // terminates at the update server, not at the local proxy.
            builder.proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", MIXED_PORT)))
        }
        return builder.build()
    }

    // 下载大文件：宽松超时、连接失败重试；withGlobalProxy 为 true 时走本地代理。
    private fun downloadClient(withGlobalProxy: Boolean): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
        if (withGlobalProxy) {
            builder.proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", MIXED_PORT)))
        }
        return builder.build()
    }

    /**
     * Parse result; parseManifest guarantees code > 0 and a non-blank absolute or BASE-prefixed
     * url.
     */
    private data class ManifestInfo(
        val code: Int,
        val version: String,
        val url: String,
        val notes: String,
        val size: Long,
        val sha: String,
    )

    // okhttp 通道拉取 manifest 的原始字节（不做字段解析）。
    // 依次尝试直连和本地代理；拿到非空字节即返回，全部失败才返回 null 并交原生兜底。
    private fun okhttpManifestBytes(): ByteArray? {
        val req = Request.Builder()
            .url(MANIFEST_URL)
            .header("User-Agent", UA)
            .header("Cache-Control", "no-cache")
            .build()
        /**
         * Direct first, proxy second; a channel counts as failed on an exception, a non-2xx status
         * or an empty body.
         */
        for (withProxy in listOf(false, true)) {
            try {
                // use closes the response on every exit, including the early return of bytes from
                // inside the lambda; exceptions are swallowed here, so only RawNoSni's error can
                // reach check().
                manifestClient(withProxy).newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@use
                    val bytes = resp.body?.bytes() ?: return@use
                    if (bytes.isNotEmpty()) return bytes
                }
            } catch (_: Exception) {
                // 这条通道失败就试下一条
            }
        }
        return null
    }

    // 解析 manifest 字节为结构化更新信息；解析失败抛出异常由调用方计入错误。
    private fun parseManifest(bytes: ByteArray): ManifestInfo {
        val root = JSONObject(String(bytes))
        // Fields come from the android object when present, else from the root; versionCode,
        // version and releaseNotes also fall back to root keys, but url, size and sha256 are read
        // only from the chosen object.
        val android = root.optJSONObject("android") ?: root
        val code = android.optInt("versionCode", root.optInt("versionCode", 0))
        val ver = android.optString("version", root.optString("version", ""))
        var url = android.optString("url", "")
        if (url.isNotBlank() && !url.startsWith("http://") && !url.startsWith("https://")) {
            url = BASE + url
        }
        val notes = android.optString("releaseNotes", root.optString("releaseNotes", ""))
        val size = android.optLong("size", 0)
        val sha = android.optString("sha256", "")
        // optInt yields 0 for a missing versionCode, so a manifest lacking either the code or the
        // url throws and check() reports ERROR.
        if (code <= 0 || url.isBlank()) throw RuntimeException("版本信息不完整")
        return ManifestInfo(code, ver, url, notes, size, sha)
    }

    // 检查更新
    fun check(context: Context) {
        // A second call while checking or downloading does nothing, so a running download's state
        // is never replaced by a new check.
        if (_state.value.phase == Phase.CHECKING || _state.value.phase == Phase.DOWNLOADING) return
        checkJob?.cancel()
        // A fresh State drops any earlier url, file and progress before the check runs.
        _state.value = State(phase = Phase.CHECKING, message = "正在检查更新…")
        checkJob = scope.launch {
            try {
                // 先走 okhttp（直连→本地代理），失败再用不发 SNI 的原生通道
                val bytes = okhttpManifestBytes() ?: RawNoSni.getBytes(MANIFEST_URL)
                val info = parseManifest(bytes)

                // Same path download() writes to, so an APK from an earlier run is reused; here it
                // is accepted on size alone, when larger than 1,000,000 bytes.
                val saved = File(File(context.filesDir, "update"), "mivator-${info.code}.apk")
                var s = State(
                    latestCode = info.code,
                    latestVersion = info.version,
                    notes = info.notes,
                    apkUrl = info.url,
                    size = info.size,
                    sha256 = info.sha,
                )
                // Example: a manifest code of 180 with a 5 MB saved file gives READY, 180 without
                // one gives AVAILABLE, and 175 or lower gives UP_TO_DATE.
                s = if (info.code > 175) {
                    if (saved.exists() && saved.length() > 1_000_000L) {
                        s.copy(phase = Phase.READY, downloaded = saved, message = "新版本已下载完成")
                    } else {
                        s.copy(phase = Phase.AVAILABLE)
                    }
                } else {
                    s.copy(phase = Phase.UP_TO_DATE, message = "当前已是最新版本")
                }
                _state.value = s
            } catch (e: Exception) {
                // Keeps the other fields of the CHECKING state and adds the mapped error text from
                // human().
                _state.value = _state.value.copy(
                    phase = Phase.ERROR,
                    message = "检查更新失败：${human(e)}",
                )
            }
        }
    }

    // okhttp 通道下载：依次尝试直连和本地代理，把 url 写到 tmp，返回是否成功。
    // 成功后 tmp 已写满并关闭；失败返回 false（不删 tmp，由调用方决定是否继续兜底）。
    private fun okhttpDownload(
        url: String,
        tmp: File,
        onProgress: (Long, Long) -> Unit,
    ): Boolean {
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", UA)
            .build()
        for (withProxy in listOf(false, true)) {
            try {
                downloadClient(withProxy).newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@use
                    val body = resp.body ?: return@use
                    // contentLength() is -1 when the server sends no length; mapping it to 0 makes
                    // onProgress show bytes only.
                    val total = if (body.contentLength() > 0) body.contentLength() else 0L
                    body.byteStream().use { input ->
                        FileOutputStream(tmp).use { output ->
                            val buf = ByteArray(65536)
                            var done = 0L
                            var n: Int
                            while (input.read(buf).also { n = it } != -1) {
                                output.write(buf, 0, n)
                                done += n
                                onProgress(done, total)
                            }
                            output.flush()
                        }
                    }
                    // Reached only after the stream hit EOF; an exception midway moves to the
                    // proxy channel, whose FileOutputStream truncates tmp and writes from the
                    // start.
                    return true
                }
            } catch (_: Exception) {
                // 这条通道失败就试下一条
            }
        }
        return false
    }

    // 下载 APK（最新版）
    fun download(context: Context) {
        val s = _state.value
        if (s.phase == Phase.DOWNLOADING) return
        // Without a url a check is started instead, and download has to be called again once it
        // reaches AVAILABLE.
        if (s.apkUrl.isBlank()) { check(context); return }
        downloadJob?.cancel()
        _state.value = s.copy(phase = Phase.DOWNLOADING, progress = 0, message = "正在下载更新…")

        downloadJob = scope.launch {
            // Declared outside try so the catch block can delete a partial file.
            var tmp: File? = null
            try {
                val dir = File(context.filesDir, "update").apply { mkdirs() }
                // Named from latestCode exactly as in check(), which is how check() finds an
                // earlier download.
                val target = File(dir, "mivator-${s.latestCode}.apk")
                // 先写入 .apk.part，校验通过后才落位为正式 apk。
                tmp = File(dir, "mivator-${s.latestCode}.apk.part")

                fun onProgress(done: Long, known: Long) {
                    // Capped at 99 so 100 appears only once the file is in place; example:
                    // 52,428,800 of 104,857,600 bytes gives 50, and an unknown length gives -1.
                    val pct = if (known > 0) (done * 100 / known).toInt().coerceIn(0, 99) else -1
                    // An unknown percentage always updates, so the byte count in the message keeps
                    // moving.
                    if (pct != s.progress || pct < 0) {
                        _state.value = _state.value.copy(
                            progress = pct,
                            message = if (pct >= 0)
                                "正在下载更新… $pct%（${formatSize(done)}/${formatSize(known)}）"
                            else
                                "正在下载更新… ${formatSize(done)}",
                        )
                    }
                }

                // 先走 okhttp（直连→本地代理），两通道均失败再用原生无 SNI 通道下载到同一 .part（覆盖写）
                if (!okhttpDownload(s.apkUrl, tmp) { done, known -> onProgress(done, known) }) {
                    // Throws on failure, which the catch below turns back into AVAILABLE.
                    RawNoSni.downloadTo(s.apkUrl, tmp) { done, known -> onProgress(done, known) }
                }

                // 只比对 manifest 给的 sha256；为空则跳过校验，不一致才删 .part 并拒绝安装。
                if (s.sha256.isNotBlank() && !sha256(tmp).equals(s.sha256, ignoreCase = true)) {
                    tmp.delete()
                    throw RuntimeException("安装包校验失败，已中止")
                }

                // 校验通过后再落位；rename 失败则改为复制。
                if (target.exists()) target.delete()
                // renameTo signals failure by returning false rather than throwing, so the
                // copy-then-delete path runs only then.
                if (!tmp.renameTo(target)) {
                    tmp.copyTo(target, overwrite = true)
                    tmp.delete()
                }
                _state.value = _state.value.copy(
                    phase = Phase.READY,
                    progress = 100,
                    downloaded = target,
                    message = "新版本已下载完成",
                )
            } catch (e: Exception) {
                // 只清理半成品 .part
                tmp?.delete()
                // Returning to AVAILABLE keeps apkUrl and the rest, so download() can be retried
                // directly.
                _state.value = _state.value.copy(
                    phase = Phase.AVAILABLE,
                    progress = -1,
                    message = "下载失败：${human(e)}",
                )
            }
        }
    }

    // 安装已下载的 APK
    fun install(context: Context): Boolean {
        // Returns false when nothing is downloaded, or on Android O and later when the app may not
        // yet install packages, after opening that settings page.
        val file = _state.value.downloaded ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!context.packageManager.canRequestPackageInstalls()) {
                val intent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                runCatching { context.startActivity(intent) }
                return false
            }
        }
        // The authority has to match the app's FileProvider declaration; getUriForFile throws if
        // the file lies outside the provider's configured paths.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI without any file permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Not wrapped, so a missing installer activity throws to the caller.
        context.startActivity(intent)
        return true
    }

    /**
     * Does not cancel checkJob or downloadJob, whose later updates replace this state.
     */
    fun reset() { _state.value = State() }

    /**
     * Whole units only: 1,572,864 bytes prints as "2MB" and 512,000 as "500KB".
     */
    private fun formatSize(n: Long): String = when {
        n >= 1048576 -> String.format("%.0fMB", n / 1048576.0)
        else -> String.format("%.0fKB", n / 1024.0)
    }

    /**
     * Streams the file in 64 KiB chunks and returns 64 lowercase hex digits, which download()
     * compares ignoring case.
     */
    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val b = ByteArray(65536)
            var n: Int
            while (ins.read(b).also { n = it } != -1) md.update(b, 0, n)
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Order matters: "Connection reset" hits the reset branch before timeout, and "主机名校验" matches
     * the SSLPeerUnverifiedException thrown by RawNoSni.open; unmatched messages pass through, and
     * a null message becomes the class name.
     */
    private fun human(e: Throwable): String {
        val m = e.message ?: e.javaClass.simpleName
        return when {
            m.contains("Unable to resolve host", ignoreCase = true) -> "无法解析域名（网络不可用）"
            m.contains("reset", ignoreCase = true) -> "连接被网络重置，已自动尝试备用通路，请重试"
            m.contains("failed to connect", ignoreCase = true) ||
                m.contains("timeout", ignoreCase = true) -> "连接超时，请检查网络后重试"
            m.contains("refused", ignoreCase = true) -> "连接被拒绝"
            m.contains("主机名校验", ignoreCase = true) -> "安全校验未通过，请稍后重试"
            else -> m
        }
    }

    // 原生无 SNI HTTPS 客户端：握手时不发送 SNI（手动 SSLSocket + serverNames=empty），
    // 证书链仍由系统信任校验，主机名另按证书 SAN/CN 自行校验；Host 头始终发域名。
    private object RawNoSni {
        /**
         * Allows six requests in total: the first plus five redirects.
         */
        private const val MAX_REDIRECTS = 5

        /**
         * Owns the TLS socket; body reads from it, so the body has to be consumed before close(),
         * which ignores errors.
         */
        private class RawConnection(
            val code: Int,
            val headers: Map<String, String>,
            private val socket: SSLSocket,
            val body: InputStream,
        ) {
            fun close() { runCatching { socket.close() } }
        }

        /**
         * Decodes chunked transfer encoding: a hex size line, optional extensions after ';'
         * dropped, that many bytes, then CRLF; example: "1a;x=y" announces 26 bytes, and size 0
         * ends the body after one more line is consumed.
         */
        private class ChunkedInputStream(private val src: InputStream) : InputStream() {
            private var remaining = 0
            private var finished = false
            override fun read(): Int {
                val b = ByteArray(1)
                return if (read(b, 0, 1) == -1) -1 else b[0].toInt() and 0xff
            }
            override fun read(buf: ByteArray, off: Int, len: Int): Int {
                if (finished) return -1
                if (remaining == 0) {
                    var line = readLineAscii(src)
                    val semi = line.indexOf(';')
                    if (semi >= 0) line = line.substring(0, semi)
                    // A malformed size line throws NumberFormatException, which callers see as a
                    // failed download.
                    val size = line.trim().toInt(16)
                    if (size == 0) {
                        finished = true
                        readLineAscii(src)
                        return -1
                    }
                    remaining = size
                }
                // Reads at most what remains of the current chunk, so data never runs into the
                // next size line.
                val n = src.read(buf, off, minOf(len, remaining))
                if (n == -1) throw IOException("分块数据不完整")
                remaining -= n
                // Consumes the CRLF that follows each chunk's data.
                if (remaining == 0) readLineAscii(src)
                return n
            }
        }

        /**
         * Maps each byte to one char, ends at CRLF with the CR removed, and at EOF returns what
         * was read, so an immediate EOF yields "" and ends the header loop in open().
         */
        private fun readLineAscii(input: InputStream): String {
            val sb = StringBuilder()
            var prev = -1
            while (true) {
                val b = input.read()
                if (b == -1) break
                if (prev == '\r'.code && b == '\n'.code) {
                    sb.setLength(sb.length - 1)
                    break
                }
                sb.append(b.toChar())
                prev = b
            }
            return sb.toString()
        }

        // 主机名校验（不带 SNI 时手动解析证书的 SAN/CN 并匹配）
        private fun verifyHostname(hostname: String, cert: X509Certificate): Boolean {
            val host = hostname.lowercase().removeSuffix(".")
            val sans = mutableListOf<String>()
            cert.subjectAlternativeNames?.forEach {
                if (it.size >= 2 && (it[0] as? Int) == 2) {
                    sans += it[1].toString().lowercase()
                }
            }
            // 仅当没有 SAN 时才回退 CN
            if (sans.isEmpty()) {
                cert.subjectX500Principal.getName("RFC1779").split(",").forEach { part ->
                    val t = part.trim()
                    if (t.lowercase().startsWith("cn=")) sans += t.substring(3).lowercase()
                }
            }
            return sans.any { san ->
                when {
                    san == host -> true
                    san.startsWith("*.") -> {
                        // Example: "*.example.com" matches "a.example.com" but neither
                        // "example.com" nor "a.b.example.com".
                        val suffix = san.substring(1) // ".example.com"
                        // 通配符只匹配一级标签
                        host.length > suffix.length && host.endsWith(suffix) &&
                            !host.substring(0, host.length - suffix.length).contains(".")
                    }
                    else -> false
                }
            }
        }

        // 发起一次 HTTPS GET（不带 SNI）：返回状态码/响应头/响应体流
        // 连接超时 10 秒；握手与响应体读取超时 60 秒
        private fun open(urlSpec: String): RawConnection {
            val url = URL(urlSpec)
            val host = url.host
            val port = if (url.port > 0) url.port else url.defaultPort
            val path = url.file.ifEmpty { "/" }
            // Resolves with the system resolver; the 10-second timeout covers only the TCP
            // connect.
            val addr = InetAddress.getByName(host)
            val sock = Socket()
            sock.connect(InetSocketAddress(addr, port), 10_000)
            val tm = systemTrustManager()
            val ctx = SSLContext.getInstance("TLS")
            ctx.init(null, arrayOf(tm), null)
            // Layers TLS over the connected socket with a null host; autoClose true makes closing
            // the SSL socket close the TCP socket too.
            val ssl = (ctx.socketFactory.createSocket(sock, null, port, true) as SSLSocket).apply {
                // An empty server-name list leaves the SNI extension out of the ClientHello.
                sslParameters = sslParameters.apply { serverNames = emptyList() } // 不发 SNI
                soTimeout = 60_000
                // The handshake checks the chain against the system trust manager and throws on an
                // untrusted chain.
                startHandshake()
            }
            // 证书链已由系统信任校验；主机名不匹配直接终止，不发送请求。
            val cert = ssl.session.peerCertificates.firstOrNull() as? X509Certificate
            if (cert == null || !verifyHostname(host, cert)) {
                throw SSLPeerUnverifiedException("主机名校验失败")
            }
            // 手写 HTTP/1.1 请求，按 ISO-8859-1 编码
            val request = buildString {
                append("GET ").append(path).append(" HTTP/1.1\r\n")
                append("Host: ").append(host).append("\r\n")
                append("User-Agent: ").append(UA).append("\r\n")
                append("Accept: */*\r\nConnection: close\r\n\r\n")
            }
            ssl.outputStream.write(request.toByteArray(Charsets.ISO_8859_1))
            ssl.outputStream.flush()
            val input: InputStream = PushbackInputStream(ssl.inputStream, 8192)
            val status = readLineAscii(input)
            // Only HTTP/1.0 and HTTP/1.1 status lines are accepted; anything else throws.
            val code = Regex("""HTTP/1\.[01] (\d{3})""").find(status)?.groupValues?.get(1)?.toInt()
                ?: throw IOException("响应格式错误")
            val headers = mutableMapOf<String, String>()
            while (true) {
                val line = readLineAscii(input)
                if (line.isEmpty()) break
                val c = line.indexOf(':')
                // Names are lowercased and lines without a colon skipped; a repeated header keeps
                // its last value.
                if (c > 0) headers[line.substring(0, c).trim().lowercase()] = line.substring(c + 1).trim()
            }
            // Non-chunked bodies are read until the server closes, as the request sent Connection:
            // close; Content-Length is not used to bound them.
            val body: InputStream = if (headers["transfer-encoding"]?.contains("chunked", ignoreCase = true) == true)
                ChunkedInputStream(input) else input
            return RawConnection(code, headers, ssl, body)
        }

        // 拉取 manifest，跟随重定向，返回原始字节
        fun getBytes(urlSpec: String): ByteArray {
            var spec = urlSpec
            // Each pass either follows a redirect and continues, returns the body or throws; six
            // passes without a final response end in the exception below.
            repeat(MAX_REDIRECTS + 1) {
                val conn = open(spec)
                try {
                    val loc = conn.headers["location"]
                    if (conn.code in 300..399 && loc != null) {
                        spec = URL(URL(spec), loc).toString() // 相对/绝对 Location 都解析成绝对 URL
                        return@repeat
                    }
                    if (conn.code !in 200..299) throw IOException("服务器返回 ${conn.code}")
                    // The finally block closes the socket after readBytes has drained the body.
                    return conn.body.readBytes()
                } finally { conn.close() }
            }
            throw IOException("重定向次数过多")
        }

        // 跟随重定向流式下载到文件，边读边写 + 进度回调
        fun downloadTo(
            urlSpec: String,
            target: File,
            onProgress: (done: Long, total: Long) -> Unit,
        ) {
            var spec = urlSpec
            repeat(MAX_REDIRECTS + 1) {
                val conn = open(spec)
                try {
                    val loc = conn.headers["location"]
                    if (conn.code in 300..399 && loc != null) {
                        spec = URL(URL(spec), loc).toString() // 相对/绝对 Location 都解析成绝对 URL
                        return@repeat
                    }
                    if (conn.code !in 200..299) throw IOException("下载失败（${conn.code}）")
                    // A missing Content-Length, as with chunked bodies, gives 0, which onProgress
                    // treats as unknown.
                    val total = conn.headers["content-length"]?.toLongOrNull() ?: 0L
                    FileOutputStream(target).use { output ->
                        val buf = ByteArray(65536)
                        var done = 0L
                        var n: Int
                        while (conn.body.read(buf).also { n = it } != -1) {
                            output.write(buf, 0, n)
                            done += n
                            onProgress(done, total)
                        }
                        output.flush()
                    }
                    // Returns from downloadTo itself, not just from the repeat block.
                    return
                } finally { conn.close() }
            }
            throw IOException("重定向次数过多")
        }
    }
}
