/*
 * Resolves host names for OkHttp by racing several DNS-over-HTTPS JSON queries against the system
 * resolver, then keeping the addresses that accept a TCP connection on port 443. A lookup first
 * checks the in-memory cache, and a per-host lock lets only one thread resolve a given name.
 * Resolution has two timed phases on one shared thread pool: collect and deduplicate addresses,
 * then probe them in parallel. Each phase cancels its unfinished tasks before moving on.
 */
package com.mivator.proxy.data

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.LinkedHashMap
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.Dns

import org.json.JSONObject

/**
 * 自定义 [Dns] —— 多个 DoH 端点与系统解析并行竞速，
 * 结果过滤 443 TCP 可达。
 *
 * 过程：
 *  - 解析：总预算 3.5s；无答案时单次最多等 3s，有答案后最多再等 0.5s；凑够 2 个地址即停
 *  - 取可达 IP 时：2s 等首条，之后每次 0.4s；首个可达后再等 0.4s；总预算 2.5s
 *
 * 缓存：内存 ConcurrentHashMap。
 */
object SmartDns : Dns {

    /**
     * DoH 端点，并行查询。
     */
    private val DOH_ENDPOINTS = listOf(
        "https://doh.pub/dns-query",
        "https://dns.alidns.com/resolve",
    )

    /**
     * Entries are never evicted. Only non-empty lists are stored, because resolve either throws or
     * returns at least one address.
     */
    private val cache = ConcurrentHashMap<String, List<InetAddress>>()
    /**
     * One lock object per host name, so concurrent lookups of the same host resolve once while
     * different hosts don't block each other.
     */
    private val locks = ConcurrentHashMap<String, Any>()
    private val pool = Executors.newCachedThreadPool()

    override fun lookup(hostname: String): List<InetAddress> {
        // Lock-free fast path; the same check is repeated inside the lock for threads that waited
        // while another filled the cache.
        cache[hostname]?.takeIf { it.isNotEmpty() }?.let { return it }
        val lock = locks.computeIfAbsent(hostname) { Any() }
        synchronized(lock) {
            cache[hostname]?.takeIf { it.isNotEmpty() }?.let { return it }
            // An UnknownHostException passes through to the caller and nothing is cached, so the
            // next lookup retries.
            val resolved = resolve(hostname)
            cache[hostname] = resolved
            return resolved
        }
    }

    private fun resolve(hostname: String): List<InetAddress> {
        // === 1) 并行 DoH 端点 + 系统解析 =======
        val queryTasks = DOH_ENDPOINTS.map { endpoint ->
            Callable {
                // A failure becomes an empty list, so one broken source can't end the race early.
                runCatching { dohQuery(endpoint, hostname) }
                    .getOrDefault(emptyList())
            }
        } + Callable {
            runCatching { InetAddress.getAllByName(hostname).toList() }
                .getOrDefault(emptyList())
        }

        // Keyed by textual address to deduplicate across sources; the order follows first arrival.
        val addressMap = LinkedHashMap<String, InetAddress>()
        val qcs = ExecutorCompletionService<List<InetAddress>>(pool)
        val qFutures = queryTasks.map { qcs.submit(it) }

        val queryStart = System.currentTimeMillis()
        var pending = qFutures.size
        while (pending > 0) {
            val remaining = 3500L - (System.currentTimeMillis() - queryStart)
            if (remaining <= 0) break
            // Example: if the first answer arrives at 1200 ms, the next wait is min(2300, 500) =
            // 500 ms.
            val waitMs = if (addressMap.isEmpty()) minOf(remaining, 3000L) else minOf(remaining, 500L)
            // A timed-out poll stops the whole phase, even if queries are still pending.
            val future = qcs.poll(waitMs, TimeUnit.MILLISECONDS) ?: break
            pending--
            runCatching {
                for (a in future.get()) {
                    val key = a.hostAddress ?: continue
                    addressMap[key] = a
                }
            }
            // Two distinct addresses are treated as enough.
            if (addressMap.size >= 2) break
        }
        // Cancelling with interrupt lets slow sockets or the system resolver be abandoned.
        qFutures.forEach { if (!it.isDone) it.cancel(true) }

        if (addressMap.isEmpty()) throw UnknownHostException(hostname)

        // === 2) 并行 TCP 443 探测 ====================
        val all = addressMap.values.toList()
        val pcs = ExecutorCompletionService<Pair<InetAddress, Boolean>>(pool)
        val pFutures = all.map { addr ->
            pcs.submit(Callable {
                // Set only if the connect finishes within 2000 ms; any exception leaves it false.
                var ok = false
                runCatching {
                    Socket().use { s ->
                        s.connect(InetSocketAddress(addr, 443), 2000)
                        ok = true
                    }
                }
                addr to ok
            })
        }
        val reachable = ArrayList<InetAddress>()
        val probeStart = System.currentTimeMillis()
        var firstOkTime = -1L
        var pendingProbes = pFutures.size
        while (pendingProbes > 0) {
            val remaining = 2500L - (System.currentTimeMillis() - probeStart)
            if (remaining <= 0) break
            // Example: with the first success at 300 ms, later polls wait at most min(2200, 400) =
            // 400 ms.
            val waitMs = if (firstOkTime < 0) minOf(remaining, 2000L) else minOf(remaining, 400L)
            val future = pcs.poll(waitMs, TimeUnit.MILLISECONDS) ?: break
            pendingProbes--
            runCatching {
                val (addr, ok) = future.get()
                if (ok) {
                    reachable.add(addr)
                    if (firstOkTime < 0) firstOkTime = System.currentTimeMillis()
                }
            }
            // Checked only after a poll returns, so the 400 ms grace window can overrun by up to
            // one poll wait.
            if (firstOkTime >= 0 && System.currentTimeMillis() - firstOkTime >= 400L) break
        }
        pFutures.forEach { if (!it.isDone) it.cancel(true) }

        // If no probe succeeded, all collected addresses are returned unprobed rather than
        // failing.
        return if (reachable.isNotEmpty()) reachable else all
    }

    /**
     * curl 风 GET，JSON API：
     *   Accept: application/dns-json，解析 Status/Answer 中的 A 记录。
     */
    private fun dohQuery(base: String, hostname: String): List<InetAddress> {
        // Only type A is requested, so DoH contributes IPv4 addresses only.
        val url = "$base?name=${URLEncoder.encode(hostname, "UTF-8")}&type=A"
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 3000
            readTimeout = 3000
            instanceFollowRedirects = true
            setRequestProperty("accept", "application/dns-json")
            setRequestProperty("User-Agent", "clash-verge/v2.0.3 sing-box/1.14.1")
        }
        try {
            val code = conn.responseCode
            if (code !in 200..299) return emptyList()
            val body = conn.inputStream?.use { it.readBytes().toString(Charsets.UTF_8) }
                ?: return emptyList()
            val json = JSONObject(body)
            // Status 0 is the DNS NOERROR response code; any other value or a missing field gives
            // no addresses.
            if (json.optInt("Status", -1) != 0) return emptyList()
            val answers = json.optJSONArray("Answer") ?: return emptyList()
            val out = ArrayList<InetAddress>()
            for (i in 0 until answers.length()) {
                val a = answers.getJSONObject(i)
                if (a.optInt("type") != 1) continue // 仅 A 记录
                val ip = a.optString("data").trim()
                val bytes = parseV4(ip) ?: continue
                // Passing the host name attaches it to the address without another lookup.
                runCatching { out.add(InetAddress.getByAddress(hostname, bytes)) }
            }
            return out
        } finally {
            // Runs on every return path, including the early empty returns.
            conn.disconnect()
        }
    }

    private fun parseV4(ip: String): ByteArray? {
        val parts = ip.split(".")
        if (parts.size != 4) return null
        val b = ByteArray(4)
        for (i in 0 until 4) {
            val v = parts[i].toIntOrNull() ?: return null
            if (v !in 0..255) return null
            // Values above 127 wrap to negative bytes (200 becomes -56), which keeps the bit
            // pattern getByAddress expects.
            b[i] = v.toByte()
        }
        return b
    }
}
