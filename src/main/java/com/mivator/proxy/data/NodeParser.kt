/*
 * Turns subscription bodies and single share links into ProxyNode objects. parseSubscription
 * inspects the body: a leading brace or bracket goes to the sing-box JSON reader, text containing
 * proxies: goes to the Clash YAML reader, and anything else is read as share-link lines,
 * base64-decoded first when that yields links. Each reader maps its format's fields onto ProxyNode
 * and skips entries it cannot read. The subscription path then drops entries with a blank server
 * or an info-word name and gives each remaining node a hash id built from its fields.
 * parseShareLink sends each link by scheme to the vmess, ss or shared URL parser.
 */
package com.mivator.proxy.data

import android.util.Base64
import java.net.URLDecoder
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

/**
 * 节点 JSON 解析小工具：安全的类型转换，类型不符时返回 null 而不抛异常。
 */
fun JsonElement.asObj(): JsonObject? = this as? JsonObject
fun JsonElement.asArr(): JsonArray? = this as? JsonArray

/**
 * 统一节点解析：机场订阅（base64 / 明文链接列表）、Clash YAML、sing-box JSON 与单条分享链接。
 * 读不懂的行或条目直接跳过；名称里带流量 / 到期等订阅信息的条目不算节点。
 */
object NodeParser {
    /**
     * Lenient mode lets vmess and sing-box JSON with loosely formatted values such as unquoted
     * strings still parse.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** 不是节点的 sing-box 出站类型。 */
    private val NON_NODE_TYPES = setOf("selector", "urltest", "direct", "block", "dns")

    /** SubInfo.classify 归类的订阅信息关键词。 */
    private val INFO_WORDS = listOf(
        "剩余", "已用", "使用量", "总量", "总流量", "流量", "到期", "过期", "有效期", "重置", "更新", "刷新",
    )

    /**
     * A plain substring test, so any node whose name contains one of these words, such as 流量, is
     * dropped as subscription info.
     */
    fun isInfoNode(name: String): Boolean = INFO_WORDS.any { name.contains(it) }

    fun parseSubscription(text: String, sourceId: String): List<ProxyNode> {
        val body = text.trim()
        val nodes = try {
            when {
                // The checks run in this order, so a JSON body goes to the sing-box reader even if
                // it contains proxies:, and a plain link list that happens to contain proxies: is
                // read as YAML.
                body.startsWith("{") || body.startsWith("[") -> parseSingBox(body)
                body.contains("proxies:") -> parseClash(body)
                else -> {
                    // A body that decodes to share links is a base64 subscription; anything else is
                    // read as plain links, one a line.
                    val decoded = decodeBase64(body)?.takeIf { it.contains("://") } ?: body
                    // Each line is trimmed. Blank or unreadable lines come back null from
                    // parseShareLink and are dropped by mapNotNull.
                    decoded.lines().mapNotNull { parseShareLink(it.trim(), sourceId) }
                }
            }
        } catch (_: Exception) {
            // An exception from a whole-body reader, such as malformed JSON or YAML, discards the
            // entire subscription rather than returning partial results.
            emptyList()
        }
        val seen = HashSet<String>()
        // Entries are filtered before ids are assigned, so dropped entries use up no suffixes.
        return nodes.filter { it.server.isNotBlank() && !isInfoNode(it.name) }.onEach { n ->
            n.sourceId = sourceId
            // The id follows the node's own fields, so a refreshed subscription keeps the ids (and the
            // selection) of nodes that did not change; a repeat gets a numbered suffix.
            val base = idOf("$sourceId|${n.type}|${n.server}|${n.port}|${n.name}")
            var id = base
            var i = 1
            // Identical nodes hash to the same base. The first keeps it, the second becomes base-1
            // and a third base-2, so among duplicates the ids follow list order.
            while (!seen.add(id)) id = "$base-${i++}"
            n.id = id
        }
    }

    fun parseShareLink(link: String, sourceId: String): ProxyNode? {
        val sep = link.indexOf("://")
        // Rejects lines with no scheme separator, and also lines that start with ://.
        if (sep <= 0) return null
        return try {
            val node = when (link.substring(0, sep).lowercase()) {
                "vmess" -> parseVmess(link.substring(sep + 3))
                "ss" -> parseSs(link.substring(sep + 3))
                "vless", "trojan", "hysteria", "hysteria2", "hy2", "tuic", "socks", "socks5", "http", "https" ->
                    parseUrlLink(link, sep)
                else -> null
            }
            // Discards nodes with a blank server or a port outside 1..65535. A missing name
            // becomes server:port.
            node?.takeIf { it.server.isNotBlank() && it.port in 1..65535 }?.also {
                it.sourceId = sourceId
                // This fallback id hashes the whole link. parseSubscription overwrites it with its
                // field-based id.
                if (it.id.isBlank()) it.id = idOf(link)
                if (it.name.isBlank()) it.name = "${it.server}:${it.port}"
            }
        } catch (_: Exception) {
            null
        }
    }

    // ---- share links ----

    private class Link(val user: String, val pass: String?, val host: String, val port: Int, val query: Map<String, String>, val name: String)

    /** scheme://[user[:pass]@]host:port[/path][?query][#name] */
    private fun splitLink(rest: String): Link {
        /**
         * The fragment is the URL-decoded display name. With no # it is empty.
         */
        val name = rest.substringAfter('#', "").let(::dec)
        val noFrag = rest.substringBefore('#')
        /**
         * Keys are lowercased, which is why callers look up allowinsecure, servicename and similar
         * keys in lower case. Values keep their case, pairs without = are dropped, and with
         * associate a repeated key keeps its last value.
         */
        val query = noFrag.substringAfter('?', "").split('&').filter { it.contains('=') }
            .associate { it.substringBefore('=').lowercase() to dec(it.substringAfter('=')) }
        val authority = noFrag.substringBefore('?').substringBefore('/')
        /**
         * lastIndexOf puts the host after the last @, so an @ left unencoded in the credentials
         * stays in userInfo.
         */
        val at = authority.lastIndexOf('@')
        val userInfo = if (at >= 0) authority.substring(0, at) else ""
        val hostPort = authority.substring(at + 1)
        /**
         * [::1]:443 gives host ::1 and port 443, and host:8388 splits at the last colon. With no
         * colon the port text is empty, and toInt then throws, which parseShareLink turns into
         * null.
         */
        val (host, port) = if (hostPort.startsWith("[")) {
            hostPort.substring(1, hostPort.indexOf(']')) to hostPort.substringAfter("]:", "")
        } else {
            hostPort.substringBeforeLast(':') to hostPort.substringAfterLast(':', "")
        }
        /**
         * Only the first colon splits user from pass, so the password may contain colons. pass is
         * null when there is no colon, which is different from an empty password.
         */
        val colon = userInfo.indexOf(':')
        return Link(
            user = dec(if (colon >= 0) userInfo.substring(0, colon) else userInfo),
            pass = if (colon >= 0) dec(userInfo.substring(colon + 1)) else null,
            host = host, port = port.toInt(), query = query, name = name,
        )
    }

    private fun parseUrlLink(link: String, sep: Int): ProxyNode {
        val scheme = link.substring(0, sep).lowercase()
        val l = splitLink(link.substring(sep + 3))
        val q = l.query
        // TLS and transport fields are read the same way for every scheme, and the branch below
        // adds only the type, credentials and scheme-specific options.
        val n = ProxyNode(name = l.name, server = l.host, port = l.port)
        val security = q["security"].orEmpty()
        // Alternate key names for the same value, tried in this order.
        n.sni = q["sni"] ?: q["peer"] ?: q["servername"] ?: ""
        n.insecure = q["insecure"] == "1" || q["allowinsecure"] == "1" || q["allow_insecure"] == "1"
        n.alpn = q["alpn"].orEmpty()
        // A missing or blank type means plain TCP.
        n.transport = q["type"]?.takeIf { it.isNotBlank() } ?: "tcp"
        n.path = q["path"] ?: q["servicename"] ?: ""
        n.hostHeader = q["host"].orEmpty()
        when (scheme) {
            "vless" -> {
                n.type = "vless"; n.uuid = l.user; n.flow = q["flow"].orEmpty()
                // vless enables TLS only when security is tls or reality.
                n.tls = security == "tls" || security == "reality"
                n.reality = security == "reality"
                n.realityPbk = q["pbk"].orEmpty(); n.realitySid = q["sid"].orEmpty()
            }
            "trojan" -> {
                n.type = "trojan"; n.password = l.user
                // trojan keeps TLS on unless security is exactly none, so a missing security
                // value, read as an empty string, still counts as TLS.
                n.tls = security != "none"
                n.reality = security == "reality"
                n.realityPbk = q["pbk"].orEmpty(); n.realitySid = q["sid"].orEmpty()
            }
            "hysteria2", "hy2" -> {
                n.type = "hysteria2"
                n.password = if (l.pass != null) "${l.user}:${l.pass}" else l.user
                n.obfsPassword = q["obfs-password"].orEmpty()
                // hysteria2 prefers up and down over upmbps and downmbps, while the hysteria
                // branch below prefers the reverse.
                n.upMbps = mbps(q["up"] ?: q["upmbps"]); n.downMbps = mbps(q["down"] ?: q["downmbps"])
            }
            "hysteria" -> {
                // An auth query value overrides the user part.
                n.type = "hysteria"; n.password = q["auth"] ?: l.user
                n.upMbps = mbps(q["upmbps"] ?: q["up"]); n.downMbps = mbps(q["downmbps"] ?: q["down"])
                n.obfsPassword = q["obfsparam"].orEmpty()
            }
            "tuic" -> { n.type = "tuic"; n.uuid = l.user; n.password = l.pass.orEmpty() }
            "socks", "socks5", "http", "https" -> {
                n.type = if (scheme.startsWith("socks")) "socks" else "http"
                n.tls = scheme == "https"
                // Some clients put base64(user:pass) in the user part.
                val plain = if (l.pass == null && l.user.isNotEmpty()) decodeBase64(l.user)?.takeIf { it.contains(':') } else null
                // If decoding fails or gives no colon, the raw user and pass are kept.
                n.username = plain?.substringBefore(':') ?: l.user
                n.password = plain?.substringAfter(':') ?: l.pass.orEmpty()
            }
        }
        return n
    }

    private fun parseVmess(rest: String): ProxyNode? {
        // The text before # must base64-decode to a JSON object, or null is returned. A
        // non-numeric port throws, and parseShareLink catches it.
        val o = json.parseToJsonElement(decodeBase64(rest.substringBefore('#')) ?: return null).asObj() ?: return null
        fun s(k: String) = o[k]?.jsonPrimitive?.contentOrNull.orEmpty()
        // net defaults to tcp, and for grpc the serviceName key fills path when path is blank.
        val net = s("net").ifBlank { "tcp" }
        return ProxyNode(
            type = "vmess", name = s("ps"), server = s("add"), port = s("port").toInt(),
            uuid = s("id"), alterId = s("aid").toIntOrNull() ?: 0,
            tls = s("tls") == "tls", sni = s("sni"), alpn = s("alpn"),
            transport = net, hostHeader = s("host"), path = s("path").ifBlank { if (net == "grpc") s("serviceName") else "" },
        )
    }

    private fun parseSs(rest: String): ProxyNode? {
        val name = dec(rest.substringAfter('#', ""))
        // The query and a trailing slash are cut off before the form is decided, so plugin
        // parameters are ignored.
        val main = rest.substringBefore('#').substringBefore('?').removeSuffix("/")
        // SIP002 is base64(method:password)@host:port; the legacy form is base64 of all of it.
        val full = if (main.contains('@')) {
            // A user part that already contains a colon is taken as plain method:password.
            // Otherwise it is decoded, and a failed decode returns null.
            val user = main.substringBeforeLast('@')
            (if (user.contains(':')) user else decodeBase64(user) ?: return null) + "@" + main.substringAfterLast('@')
        } else decodeBase64(main) ?: return null
        // The rebuilt method:password@host:port goes through splitLink, so user becomes the cipher
        // and pass the password.
        val l = splitLink(full)
        return ProxyNode(
            type = "shadowsocks", name = name, server = l.host, port = l.port, method = l.user, password = l.pass.orEmpty(),
        )
    }

    // ---- Clash YAML ----

    private fun parseClash(body: String): List<ProxyNode> {
        // SafeConstructor restricts construction to plain maps, lists and scalars. A root that is
        // not a mapping yields no nodes.
        val root = Yaml(SafeConstructor(LoaderOptions())).load<Any?>(body) as? Map<*, *> ?: return emptyList()
        // A missing proxies key gives an empty list, and entries that are not mappings are
        // skipped.
        return (root["proxies"] as? List<*>).orEmpty().mapNotNull { (it as? Map<*, *>)?.let(::fromClash) }
    }

    private fun fromClash(m: Map<*, *>): ProxyNode? {
        // Scalars become text through toString, so port 443 reads as "443" and a missing key reads
        // as empty.
        fun s(k: String) = m[k]?.toString().orEmpty()
        fun sub(k: String) = m[k] as? Map<*, *>
        // Clash short names become ProxyNode type names: ss to shadowsocks, socks5 to socks, hy2
        // to hysteria2 and wg to wireguard. Other types pass through lowercased, and a missing
        // type drops the entry.
        val type = when (val t = s("type").lowercase()) {
            "ss" -> "shadowsocks"; "socks5" -> "socks"; "hy2" -> "hysteria2"; "wg" -> "wireguard"
            "" -> return null
            else -> t
        }
        // A missing or non-numeric port drops the entry. tls and skip-cert-verify count only as
        // real YAML booleans, so the string "true" is ignored.
        val n = ProxyNode(
            type = type, name = s("name"), server = s("server"), port = s("port").toIntOrNull() ?: return null,
            method = s("cipher"), password = s("password").ifBlank { s("auth-str") }, uuid = s("uuid"),
            alterId = s("alterId").toIntOrNull() ?: 0, flow = s("flow"), username = s("username"),
            tls = m["tls"] == true, sni = s("sni").ifBlank { s("servername") },
            insecure = m["skip-cert-verify"] == true,
            alpn = (m["alpn"] as? List<*>)?.joinToString(",") ?: s("alpn"),
            upMbps = mbps(s("up")), downMbps = mbps(s("down")), obfsPassword = s("obfs-password"),
            privateKey = s("private-key"), peerPublicKey = s("public-key"),
        )
        // For wireguard, the ip value is stored in sni.
        if (type == "wireguard") n.sni = s("ip")
        // reality-opts turns TLS on even when tls is false.
        sub("reality-opts")?.let { n.reality = true; n.tls = true; n.realityPbk = it["public-key"]?.toString().orEmpty(); n.realitySid = it["short-id"]?.toString().orEmpty() }
        // h2 and http both read h2-opts, keeping only the first host. Other networks leave path
        // and hostHeader empty.
        n.transport = s("network").ifBlank { "tcp" }
        when (n.transport) {
            "ws" -> sub("ws-opts")?.let { o ->
                n.path = o["path"]?.toString().orEmpty()
                n.hostHeader = (o["headers"] as? Map<*, *>)?.get("Host")?.toString().orEmpty()
            }
            "grpc" -> n.path = sub("grpc-opts")?.get("grpc-service-name")?.toString().orEmpty()
            "h2", "http" -> sub("h2-opts")?.let { o ->
                n.path = o["path"]?.toString().orEmpty()
                n.hostHeader = (o["host"] as? List<*>)?.firstOrNull()?.toString().orEmpty()
            }
        }
        return n
    }

    // ---- sing-box JSON ----

    private fun parseSingBox(body: String): List<ProxyNode> {
        val root = json.parseToJsonElement(body)
        // Accepts a full config with an outbounds array or a bare array of outbounds. Any other
        // root yields nothing.
        val outbounds = root.asObj()?.get("outbounds")?.asArr() ?: root.asArr() ?: return emptyList()
        return outbounds.mapNotNull { it.asObj()?.let(::fromSingBox) }
    }

    private fun fromSingBox(o: JsonObject): ProxyNode? {
        // Reads a primitive's content as text, so booleans read as "true" and "false". A null
        // object or missing key gives empty, while a key holding an object or array makes
        // jsonPrimitive throw.
        fun JsonObject?.s(k: String) = this?.get(k)?.jsonPrimitive?.contentOrNull.orEmpty()
        val type = o.s("type")
        // Grouping and routing outbounds are skipped, and so are entries with no type.
        if (type.isBlank() || type in NON_NODE_TYPES) return null
        val tls = o["tls"]?.asObj()
        val reality = tls?.get("reality")?.asObj()
        val transport = o["transport"]?.asObj()
        val headers = transport?.get("headers")?.asObj()
        // A missing port becomes 0. obfs is read as an object's password or else as a plain
        // string. path falls back to service_name, and hostHeader falls back from headers.Host to
        // the first host entry.
        return ProxyNode(
            type = type, name = o.s("tag"), server = o.s("server"), port = o.s("server_port").toIntOrNull() ?: 0,
            method = o.s("method"), password = o.s("password").ifBlank { o.s("auth_str") }, uuid = o.s("uuid"),
            alterId = o.s("alter_id").toIntOrNull() ?: 0, flow = o.s("flow"),
            username = o.s("username").ifBlank { o.s("user") },
            tls = tls.s("enabled") == "true", sni = tls.s("server_name").ifBlank {
                // With no server_name, the first local_address entry fills sni, matching how
                // fromClash stores the wireguard ip there.
                o["local_address"]?.asArr()?.firstOrNull()?.jsonPrimitive?.contentOrNull.orEmpty()
            },
            insecure = tls.s("insecure") == "true",
            alpn = tls?.get("alpn")?.asArr()?.joinToString(",") { it.jsonPrimitive.content }.orEmpty(),
            reality = reality.s("enabled") == "true", realityPbk = reality.s("public_key"), realitySid = reality.s("short_id"),
            transport = transport.s("type").ifBlank { "tcp" },
            path = transport.s("path").ifBlank { transport.s("service_name") },
            hostHeader = headers.s("Host").ifBlank { transport?.get("host")?.asArr()?.firstOrNull()?.jsonPrimitive?.contentOrNull.orEmpty() },
            upMbps = o.s("up_mbps").toIntOrNull() ?: 0, downMbps = o.s("down_mbps").toIntOrNull() ?: 0,
            obfsPassword = o["obfs"]?.asObj()?.s("password") ?: o.s("obfs"),
            privateKey = o.s("private_key"), peerPublicKey = o.s("peer_public_key"),
        )
    }

    // ---- helpers ----

    /** "100", "100 Mbps" → 100. */
    private fun mbps(v: String?): Int = v?.trim()?.takeWhile { it.isDigit() }?.toIntOrNull() ?: 0

    /**
     * Takes the first 12 lowercase hex characters (48 bits) of the SHA-1 of the UTF-8 key, with
     * each byte written as two digits.
     */
    private fun idOf(key: String): String = MessageDigest.getInstance("SHA-1")
        .digest(key.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }.take(12)

    /** 与 SubInfo 相同：保留字面上的 +。 */
    private fun dec(s: String): String = try {
        // + is escaped to %2B first, so a literal plus survives instead of becoming a space.
        // Malformed percent escapes throw, and the raw text is returned.
        URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
    } catch (_: Exception) {
        s
    }

    /** 标准或 URL-safe 字母表，缺省填充也接受；解不开或不是文本时为 null。 */
    private fun decodeBase64(text: String): String? = try {
        // URL-safe - and _ are mapped to + and /, and line breaks are removed.
        val s = text.trim().replace("-", "+").replace("_", "/").replace("\r", "").replace("\n", "")
        // Any other character, such as : or a space, rejects the text, so plain link lists are
        // never decoded. Padding is added up to a multiple of four: length 10 gets two =, length
        // 12 none.
        if (s.isEmpty() || !s.all { it.isLetterOrDigit() || it == '+' || it == '/' || it == '=' }) null
        else String(Base64.decode(s + "=".repeat((4 - s.length % 4) % 4), Base64.DEFAULT), Charsets.UTF_8)
    } catch (_: Exception) {
        // Invalid base64 makes Base64.decode throw IllegalArgumentException, which is mapped to
        // null.
        null
    }
}
