/*
 * A small blocking HTTP client for the core's Clash-style control API on the loopback port from
 * SingBoxConfig. Each public call goes through req, which opens a fresh connection, optionally
 * sends a JSON body and returns the status with the response text. Callers then parse that text
 * with a lenient JSON parser that ignores unknown fields. Failures come back mostly as null, false
 * or -1 rather than exceptions, so callers can poll while the core is still starting.
 */
package com.mivator.proxy.core

import com.mivator.proxy.data.SingBoxConfig
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * sing-box Clash API 客户端（http://127.0.0.1:9090）。
 * 用于读取流量统计、切换节点与测速。
 */
object ClashApi {
    private const val BASE = "http://127.0.0.1:${SingBoxConfig.API_PORT}"
    /**
     * Lenient parsing with unknown keys ignored lets extra or loosely formatted fields in the
     * core's replies pass without failing.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Upload and download are cumulative byte counts; connections is the size of the connections
     * array at the time of the call.
     */
    data class Totals(val upload: Long, val download: Long, val connections: Int)

    private data class Resp(val code: Int, val body: String?)

    /**
     * The timeout applies to both connect and read. Any failure writing the body or reading the
     * response gives code -1 and a null body.
     */
    private fun req(path: String, method: String = "GET", body: String? = null, timeout: Int = 2000): Resp {
        val c = (URL("$BASE$path").openConnection() as HttpURLConnection).apply {
            connectTimeout = timeout; readTimeout = timeout; requestMethod = method
        }
        return try {
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = c.responseCode
            // Non-2xx replies are read from the error stream, which may be null, so a real status
            // code can come with a null body.
            val text = (if (code in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader()?.readText()
            Resp(code, text)
        } catch (e: Exception) {
            Resp(-1, null)
        } finally {
            c.disconnect()
        }
    }

    /** 版本探活（核心起来后有响应）。 */
    fun version(): String? = try {
        // Returns null both when the core does not answer and when the reply has no version field.
        req("/version").body?.let { json.parseToJsonElement(it).jsonObject["version"]?.jsonPrimitive?.content }
    } catch (_: Exception) { null }

    /** 全局上/下行累计字节 + 当前连接数。 */
    fun totals(): Totals? = try {
        val body = req("/connections").body ?: return null
        val o = json.parseToJsonElement(body).jsonObject
        // A missing or non-numeric total becomes 0, while an unreachable core makes the whole
        // result null.
        Totals(
            upload = o["uploadTotal"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0,
            download = o["downloadTotal"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0,
            connections = o["connections"]?.jsonArray?.size ?: 0,
        )
    } catch (_: Exception) { null }

    /** 把 Selector "select" 切到指定 tag（如 "hk"）。 */
    fun select(tag: String): Boolean =
        req("/proxies/select", "PUT", """{"name":${JsonPrimitive(tag)}}""").code in 200..299

    /** 读取 Selector "select" 当前选中的出站 tag。 */
    fun currentSelection(): String? = try {
        val body = req("/proxies/select").body ?: return null
        // The value of now is the member tag the select group currently uses.
        json.parseToJsonElement(body).jsonObject["now"]?.jsonPrimitive?.content
    } catch (_: Exception) { null }

    /** 读 urltest "auto" 当前选中的真实节点 tag，空白时返回 null。 */
    fun autoSelection(): String? = try {
        val body = req("/proxies/auto").body ?: return null
        json.parseToJsonElement(body).jsonObject["now"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
    } catch (_: Exception) { null }

    /** 触发代理组（默认 "auto"）批量测速。 */
    fun groupDelay(group: String = "auto", testUrl: String = "https://www.google.com/generate_204", timeoutMs: Int = 5000): Boolean {
        // Encoding keeps the group name and the test URL each as a single path or query value, so
        // a test URL with its own query string does not split the parameters.
        val enc = { s: String -> URLEncoder.encode(s, "UTF-8") }
        // The HTTP timeout is 2000 ms longer than the test timeout so the core can finish testing
        // first; with the defaults the client waits 7000 ms.
        val code = req("/proxies/${enc(group)}/delay?url=${enc(testUrl)}&timeout=$timeoutMs", timeout = timeoutMs + 2000).code
        return code in 200..299
    }

    /** 拨测指定节点延迟（毫秒），-1 表示超时/不可达。 */
    fun delay(tag: String, testUrl: String = "https://www.google.com/generate_204", timeoutMs: Int = 5000): Int {
        val enc = { s: String -> URLEncoder.encode(s, "UTF-8") }
        // The margin here is 1500 ms, so with the defaults the client waits 6500 ms.
        val resp = req("/proxies/${enc(tag)}/delay?url=${enc(testUrl)}&timeout=$timeoutMs", timeout = timeoutMs + 1500)
        if (resp.code !in 200..299) return -1
        return try {
            // A missing or non-integer delay also gives -1, so -1 covers no answer, an error
            // status and a malformed reply alike.
            resp.body?.let { json.parseToJsonElement(it).jsonObject["delay"]?.jsonPrimitive?.content?.toIntOrNull() } ?: -1
        } catch (_: Exception) { -1 }
    }
}
