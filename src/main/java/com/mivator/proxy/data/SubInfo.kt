/*
 * Gathers subscription-info lines (traffic, reset, expiry, update interval) from a subscription
 * body and its response headers. extractInfo pulls candidate node names from JSON outbound tags,
 * YAML proxy names, and URI fragments after `#`, keeping those NodeParser.isInfoNode accepts. It
 * then adds lines that parseUserInfo builds from the headers. The merged list is deduplicated by
 * exact text and by the category from classify, then ordered by category.
 */
package com.mivator.proxy.data

import android.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.Locale

/**
 * 从订阅内容中识别带订阅信息的节点名，并解析响应头中的流量 / 到期 / 自动更新信息。
 * 两者结果合并去重，按 总量→已用→剩余→重置→到期→更新间隔 排序。
 */
object SubInfo {
  private val json = Json { ignoreUnknownKeys = true; isLenient = true }

  /**
   * Maps the URL-safe alphabet to the standard one, drops line breaks and pads to a multiple of 4.
   * For example, a length of 10 gets 2 `=`. Any decode failure yields null.
   */
  private fun decodeBase64(text: String): String? = try {
    var s = text.trim()
      .replace("-", "+")
      .replace("_", "/")
      .replace("\r", "")
      .replace("\n", "")
    val pad = (4 - s.length % 4) % 4
    s += "=".repeat(pad)
    String(Base64.decode(s, Base64.DEFAULT), Charsets.UTF_8)
  } catch (e: Exception) {
    null
  }

  /** URL 解码节点名（保留原有的 +）。*/
  private fun dec(s: String): String = try {
    // Escaping `+` first stops URLDecoder from turning it into a space. On failure the input is
    // returned unchanged.
    URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
  } catch (e: Exception) {
    s
  }

  fun fmtBytes(n: Double): String {
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    var v = n
    for (u in units) {
      // Divides by 1024 until the value is under 1024 or TB is reached, so 1536 gives "1.5 KB".
      // Plain bytes print as a whole number.
      if (v < 1024 || u == "TB") {
        return if (u == "B") "${v.toLong()} $u"
        else String.format(Locale.US, "%.1f %s", v, u)
      }
      v /= 1024
    }
    return String.format(Locale.US, "%.1f TB", v)
  }

  /** 把一条就地信息归类，用于去重与排序。*/
  private fun classify(s: String): String = when {
    // Check order decides ties: a line with both 重置 and 到期 counts as reset. A 剩余 line counts as
    // left only when it mentions 流量 or a byte unit; otherwise, such as remaining days, it is
    // other.
    s.contains("重置") -> "reset"
    s.contains("到期") || s.contains("过期") || s.contains("有效期") -> "expire"
    s.contains("更新") || s.contains("刷新") -> "interval"
    s.contains("总量") || s.contains("总流量") -> "total"
    s.contains("已用") || s.contains("使用量") -> "used"
    s.contains("剩余") -> {
      if (s.contains("流量") || s.uppercase().let { it.contains("GB") || it.contains("MB") || it.contains("TB") }) "left" else "other"
    }
    else -> "other"
  }

  private fun parseUserInfo(raw: String?, interval: String?): List<String> {
    if (raw.isNullOrBlank()) return emptyList()
    val vals = mutableMapOf<String, String>()
    raw.split(";").forEach { part ->
      val i = part.indexOf("=")
      // Keys are lowercased and values may be decimals, which are truncated. Missing or
      // non-numeric keys read as 0.
      if (i > 0) vals[part.substring(0, i).trim().lowercase()] = part.substring(i + 1).trim()
    }
    fun n(key: String): Long = vals[key]?.toDoubleOrNull()?.toLong() ?: 0L
    val out = mutableListOf<String>()
    val upload = n("upload"); val download = n("download"); val total = n("total"); val expire = n("expire")
    if (total > 0) {
      val used = upload + download
      // Clamped so overuse shows 0 left instead of a negative amount.
      val left = (total - used).coerceAtLeast(0)
      val percent = if (total > 0) (used * 100 / total).toInt().coerceIn(0, 100) else 0
      out += "套餐总量：${fmtBytes(total.toDouble())}"
      out += "已用流量：${fmtBytes(used.toDouble())}（${percent}%）"
      out += "剩余流量：${fmtBytes(left.toDouble())}"
    }
    if (expire > 0) {
      try {
        val d = Date(expire * 1000)
        // Formatting and reparsing today's date gives local midnight. An expiry tomorrow at 15:00
        // is 39 hours away, which gives 1 day. Past dates give 0.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
          .parse(SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date()))?.time ?: d.time
        val days = ((d.time - today) / 86_400_000).toInt().coerceAtLeast(0)
        val ds = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(d)
        out += "套餐到期：$ds（剩余 $days 天）"
      } catch (_: Exception) {}
    }
    if (!interval.isNullOrBlank()) {
      // Hours, truncated. Zero, negative or non-numeric values add nothing.
      interval.toDoubleOrNull()?.let { if (it > 0) out += "自动更新间隔：每 ${it.toInt()} 小时" }
    }
    return out
  }

  fun extractInfo(text: String, headers: Map<String, String>? = null): List<String> {
    val body = text.trim()
    val nodeNames = mutableListOf<String>()

    // 1) JSON / YAML
    try {
      // An exception in either branch is swallowed, keeping any names already collected.
      when {
        body.startsWith("{") || body.startsWith("[") -> {
          val obj = json.parseToJsonElement(body).asObj()
          val outbounds = obj?.get("outbounds")?.asArr()
          outbounds?.forEach {
            val name = it.asObj()?.get("tag")?.jsonPrimitive?.contentOrNull ?: ""
            if (NodeParser.isInfoNode(name)) pushInfo(nodeNames, name)
          }
        }
        body.contains("proxies:") -> {
          val yaml = Yaml(SafeConstructor(LoaderOptions())).load<Any?>(body)
          if (yaml is Map<*, *>) {
            val proxies = yaml["proxies"] as? List<*>
            proxies?.forEach {
              val name = (it as? Map<*, *>)?.get("name") as? String ?: ""
              if (NodeParser.isInfoNode(name)) pushInfo(nodeNames, name)
            }
          }
        }
      }
    } catch (_: Exception) {}

    // 2) URI
    val decodedText = decodeBase64(body) ?: body
    val uriLines = if (decodedText.contains("://")) decodedText else body
    uriLines.split("\n", "\r").forEach { line ->
      if (line.contains("#")) {
        val name = dec(line.substringAfter("#"))
        if (NodeParser.isInfoNode(name)) pushInfo(nodeNames, name)
      }
    }

    // 3) header
    val raw = headers?.get("subscription-userinfo") ?: headers?.get("profile-userinfo")
    val update = headers?.get("profile-update-interval")
    val headerItems = parseUserInfo(raw, update)

    // 合并 + 去重：节点就地 与 header 同类只保留一条
    val merged = mutableListOf<String>()
    val seenNames = HashSet<String>()
    val seenGroups = HashSet<String>()
    // Node names go in before header lines, so an in-node line beats a header line of the same
    // category. Every "other" line is kept unless its text repeats.
    fun take(s: String) {
      val t = s.trim()
      if (t.isEmpty() || seenNames.contains(t)) return
      val g = classify(t)
      if (g != "other" && seenGroups.contains(g)) return
      seenNames.add(t); seenGroups.add(g)
      merged += t
    }
    nodeNames.forEach { take(it) }
    headerItems.forEach { take(it) }

    val order = mapOf("total" to 0, "used" to 1, "left" to 2, "reset" to 3, "expire" to 4, "interval" to 5)
    // sortedBy is stable, so equal ranks keep merge order and "other" (rank 9) comes last.
    return merged.sortedBy { order[classify(it)] ?: 9 }
  }

  private fun pushInfo(list: MutableList<String>, s: String?) {
    val t = (s ?: "").trim()
    // Keeps the first occurrence and ignores blanks.
    if (t.isNotEmpty() && !list.contains(t)) list += t
  }
}
