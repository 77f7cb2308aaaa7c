/*
 * Downloads a subscription document over HTTP(S) and returns its body text, lowercased response
 * headers and a suggested name as a FetchResult. fetch runs on the IO dispatcher and tries
 * channels in a fixed order, stopping at the first non-null result: an HTTP proxy client, then a
 * SOCKS proxy client, then the shared standard client, then the URL rewritten to each alternate
 * HTTPS port and requested in parallel. Every attempt goes through readResponse, which sends the
 * same request, unpacks gzip bodies itself and takes the name from the headers. The two shared
 * clients are created lazily once and reused, while proxy clients are built fresh on each call.
 */
package com.mivator.proxy.data

import android.util.Base64
import android.util.Log
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object SubscriptionRepo {
    private const val TAG = "MivaTor/Sub"

    /**
     * Sent as User-Agent on every request that buildRequest creates.
     */
    const val UA = "clash-verge/v2.0.3 sing-box/1.14.1"

    // 直连失败后用于改写订阅地址的备用 HTTPS 端口
    internal val CF_HTTPS_PORTS = intArrayOf(2053, 2083, 2087, 2096, 8443)

    // 标准客户端：使用 SmartDns 解析
    internal val stdClient: OkHttpClient by lazy {
        baseBuilder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .build()
    }

    // 备用端口并行尝试用：较短超时
    internal val fastClient: OkHttpClient by lazy {
        baseBuilder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .callTimeout(7, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Shared by stdClient and fastClient only; the proxy clients build their own settings and do
     * not set SmartDns.
     */
    private fun baseBuilder(): OkHttpClient.Builder = OkHttpClient.Builder()
        .dns(SmartDns)
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)

    /** HTTP 代理客户端。 */
    internal fun httpProxyClient(port: Int): OkHttpClient =
        OkHttpClient.Builder()
            .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("", port)))
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()

    /** SOCKS 代理客户端，HTTP 代理尝试失败后的备选。 */
    internal fun socksProxyClient(port: Int): OkHttpClient =
        OkHttpClient.Builder()
            .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("", port)))
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()

    /**
     * Because gzip is requested explicitly here, OkHttp does not decompress the body
     * transparently, so readResponse has to detect and unpack gzip itself.
     */
    private fun buildRequest(url: String): Request = Request.Builder()
        .url(url)
        .header("User-Agent", UA)
        .header("Accept", "*/*")
        .header("Accept-Encoding", "gzip")
        .header("Connection", "close")
        .get()
        .build()

    internal fun withPort(url: String, port: Int): String? {
        if (!url.startsWith("https://", ignoreCase = true)) return null
        return try {
            val scheme = "https://"
            val rest = url.substring(scheme.length)
            val slash = rest.indexOf('/')
            val authority = if (slash >= 0) rest.substring(0, slash) else rest
            val pathPart = if (slash >= 0) rest.substring(slash) else "/"
            val host = authority.substringAfterLast('@').let {
                if (it.contains(':')) it.substringBefore(':') else it
            }
            "$scheme$host:$port$pathPart"
        } catch (_: Exception) { null }
    }

    /**
     * Returns null for a non-2xx status or a missing body. Network errors from execute are thrown
     * to the caller, where tryFetch or the parallel step catches them. use closes the response on
     * every path.
     */
    internal fun readResponse(client: OkHttpClient, url: String): FetchResult? {
        client.newCall(buildRequest(url)).execute().use { resp ->
            if (resp.code !in 200..299) { Log.w(TAG, "${resp.code} $url"); return null }
            val rawBytes = resp.body?.bytes() ?: return null
            val text = if (isGzip(resp, rawBytes)) gunzip(rawBytes)
                       else String(rawBytes, Charsets.UTF_8)
            val headers = HashMap<String, String>()
            // Names are lowercased so suggestName can look them up by fixed keys; for a repeated
            // header only the value that header(name) returns is kept.
            for (name in resp.headers.names()) {
                headers[name.lowercase()] = resp.header(name).orEmpty()
            }
            return FetchResult(text, headers, suggestName(headers))
        }
    }

    /**
     * Treats the body as gzip if Content-Encoding says so or if the first two bytes match the gzip
     * signature, which covers servers that compress without declaring it.
     */
    private fun isGzip(resp: Response, body: ByteArray): Boolean {
        val ce = resp.header("Content-Encoding")?.lowercase().orEmpty()
        return ce.contains("gzip") || (body.size >= 2 && body[0] == 0x1f.toByte() && body[1] == 0x8b.toByte())
    }

    private fun gunzip(bytes: ByteArray): String =
        GZIPInputStream(bytes.inputStream()).use { it.readBytes().toString(Charsets.UTF_8) }

    /**
     * Checks filename* first, then a plain filename from Content-Disposition, then profile-title,
     * and the first non-blank value wins. Example: filename*=UTF-8''My%20Sub yields "My Sub".
     */
    private fun suggestName(headers: Map<String, String>): String? {
        val cd = headers["content-disposition"]
        if (!cd.isNullOrBlank()) {
            val mStar = Regex("filename\\*\\s*=\\s*([^;]+)", RegexOption.IGNORE_CASE).find(cd)
            if (mStar != null) {
                var v = mStar.groupValues[1].trim()
                // Strips the charset and language prefix that comes before the two quotes.
                if (v.contains("''", ignoreCase = true)) v = v.substringAfter("''")
                v = percentDecode(v)
                if (v.isNotBlank()) return v
            }
            val m = Regex("filename\\s*=\\s*\"?([^\";]+)\"?", RegexOption.IGNORE_CASE).find(cd)
            if (m != null) { val v = m.groupValues[1].trim(); if (v.isNotBlank()) return v }
        }
        val pt = headers["profile-title"]
        if (pt != null) {
            var v = pt.trim()
            // The substring skips the seven characters of the "base64:" prefix.
            if (v.startsWith("base64:", ignoreCase = true)) {
                // A payload that is not valid base64 gives no name, not a failed fetch.
                v = runCatching { String(Base64.decode(v.substring(7), Base64.DEFAULT), Charsets.UTF_8) }.getOrDefault("")
            }
            if (v.isNotBlank()) return v
        }
        return null
    }

    /**
     * Falls back to the raw text on malformed escapes; URLDecoder also turns '+' into a space.
     */
    private fun percentDecode(s: String): String = try {
        URLDecoder.decode(s, "UTF-8")
    } catch (_: Exception) { s }

    /**
     * 抓取订阅。
     *
     * 尝试顺序：
     *   1. httpPort  —— HTTP 代理
     *   2. socksPort —— SOCKS 代理（与 httpPort 相同时跳过）
     *   3. 标准客户端直接请求
     *   4. HTTPS 地址改写为各备用端口后并行请求，取第一个成功结果
     */
    suspend fun fetch(
        url: String,
        proxyHttpPort: Int? = null,
        proxySocksPort: Int? = null,
    ): FetchResult? = withContext(Dispatchers.IO) {
        // 1) HTTP 代理
        if (proxyHttpPort != null) {
            val r = tryFetch("$proxyHttpPort") {
                readResponse(httpProxyClient(proxyHttpPort), url)
            }
            if (r != null) return@withContext r
        }

        // 2) SOCKS 代理
        if (proxySocksPort != null && proxySocksPort != proxyHttpPort) {
            val r = tryFetch("$proxySocksPort") {
                readResponse(socksProxyClient(proxySocksPort), url)
            }
            if (r != null) return@withContext r
        }

        // 3) 标准客户端
        val r = tryFetch("") {
            readResponse(stdClient, url)
        }
        if (r != null) return@withContext r

        // 4) 备用端口并行尝试
        if (!url.startsWith("https://", ignoreCase = true)) return@withContext null
        val alt = ArrayList<String>()
        for (p in CF_HTTPS_PORTS) {
            withPort(url, p)?.let { alt.add(it) }
        }
        if (alt.isEmpty()) return@withContext null
        Log.i(TAG, "${alt.size}")
        var winner: FetchResult? = null
        // supervisorScope keeps one failed request from cancelling the others, and each async also
        // catches its own exception and yields null.
        supervisorScope {
            val jobs = alt.map { u ->
                async {
                    try {
                        readResponse(fastClient, u)
                    } catch (e: Exception) {
                        Log.w(TAG, "$u${e.message}")
                        null
                    }
                }
            }
            // awaitAll waits for every request, so this step lasts as long as the slowest one,
            // bounded by fastClient's call timeout. The winner is the first success in
            // CF_HTTPS_PORTS order, not the first request to finish.
            winner = jobs.awaitAll().firstOrNull { it != null }
        }
        val w = winner
        if (w != null) {
            Log.i(TAG, "订阅经备用端口获取成功，${w.text.length}")
            return@withContext w
        }
        null
    }

    /**
     * Logs any exception from block with the channel label and turns it into null so fetch can
     * move on to the next channel; the label is the port, or empty for the direct request.
     */
    internal fun tryFetch(channel: String, block: () -> FetchResult?): FetchResult? = try {
        block()?.also { Log.i(TAG, "订阅获取成功：$channel${it.text.length}") }
    } catch (e: Exception) {
        Log.w(TAG, "$channel${e.message}")
        null
    }
}
