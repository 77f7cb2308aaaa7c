/*
 * Guesses a country or region code for a proxy node from its display name, falling back to the
 * server's domain suffix. guess lowercases the name and walks the keyword table in insertion
 * order, asking nameHits about each keyword; the first code with any hit wins. Only if no keyword
 * hits does it test the server against the suffix table, and otherwise it returns "unknown". The
 * tables are read-only, so there is no shared mutable state.
 */
package com.mivator.proxy.data

import java.util.Locale

/**
 * 按节点名称 / 服务器域名推断国家/地区代码：名称关键词优先，
 * 搞不定再按服务器域名后缀兜底。
 */
object CountryFlags {

    // 关键词表。中文名、英文名/缩写都算。
    private val TABLE: LinkedHashMap<String, List<String>> = linkedMapOf(
        "hk" to listOf("香港", "hong kong", "hongkong", "hk", "hkg", "深港", "港"),
        "tw" to listOf("台湾", "台北", "高雄", "taiwan", "taipei", "tw", "tpe", "臺"),
        "mo" to listOf("澳门", "macau", "macao", "mo"),
        "jp" to listOf("日本", "东京", "大阪", "名古屋", "埼玉", "japan", "tokyo", "osaka", "jp", "jpn"),
        "kr" to listOf("韩国", "首尔", "釜山", "korea", "seoul", "kr", "kor"),
        "sg" to listOf("新加坡", "狮城", "singapore", "sg", "sin"),
        "us" to listOf("美国", "美西", "美东", "洛杉矶", "圣何塞", "圣克拉拉", "西雅图", "芝加哥",
            "纽约", "达拉斯", "硅谷", "华盛顿", "迈阿密", "凤凰城", "united states", "usa",
            "us ", "los angeles", "san jose", "seattle", "chicago", "new york", "dallas", "america"),
        "gb" to listOf("英国", "伦敦", "uk", "u.k", "britain", "england", "london", "gb"),
        "de" to listOf("德国", "法兰克福", "germany", "frankfurt", "de", "ger"),
        "fr" to listOf("法国", "巴黎", "france", "paris", "fr", "fra"),
        "ca" to listOf("加拿大", "多伦多", "温哥华", "canada", "toronto", "ca", "can"),
        "au" to listOf("澳大利亚", "澳洲", "悉尼", "墨尔本", "australia", "sydney", "au", "aus"),
        "nl" to listOf("荷兰", "阿姆斯特丹", "netherlands", "holland", "amsterdam", "nl"),
        "ru" to listOf("俄罗斯", "莫斯科", "russia", "moscow", "ru", "rus"),
        // Indonesia comes before India, whose "印度" and "ind" are substrings of its names.
        "id" to listOf("印尼", "印度尼西亚", "雅加达", "indonesia", "jakarta", "id"),
        "in" to listOf("印度", "孟买", "班加罗尔", "india", "mumbai", "in", "ind"),
        "my" to listOf("马来西亚", "吉隆坡", "malaysia", "kuala", "my"),
        "ph" to listOf("菲律宾", "马尼拉", "philippines", "manila", "ph"),
        "th" to listOf("泰国", "曼谷", "thailand", "bangkok", "th", "tha"),
        "vn" to listOf("越南", "胡志明", "河内", "vietnam", "hanoi", "vn", "vnm"),
        "tr" to listOf("土耳其", "伊斯坦布尔", "turkey", "istanbul", "tr", "tur"),
        "br" to listOf("巴西", "圣保罗", "brazil", "sao paulo", "br", "bra"),
        "es" to listOf("西班牙", "马德里", "spain", "madrid", "es", "esp"),
        "it" to listOf("意大利", "罗马", "米兰", "italy", "milan", "rome", "it", "ita"),
        "mx" to listOf("墨西哥", "mexico", "mx", "mex"),
        "sa" to listOf("沙特", "利雅得", "saudi", "riyadh", "sa"),
        "ae" to listOf("阿联酋", "迪拜", "uae", "dubai", "ae"),
        "za" to listOf("南非", "约翰内斯堡", "south africa", "za"),
        "ar" to listOf("阿根廷", "argentina", "ar"),
        "cn" to listOf("中国", "上海", "北京", "广州", "深圳", "杭州", "china", "cn", "china"),
    )

    // 域名后缀兜底
    private val TLD: Map<String, String> = mapOf(
        "hk" to ".hk", "tw" to ".tw", "mo" to ".mo", "jp" to ".jp", "kr" to ".kr", "sg" to ".sg",
        "us" to ".us", "gb" to ".uk", "de" to ".de", "fr" to ".fr", "ca" to ".ca",
        "au" to ".au", "nl" to ".nl", "ru" to ".ru", "in" to ".in", "id" to ".id", "my" to ".my",
        "ph" to ".ph", "th" to ".th", "vn" to ".vn", "tr" to ".tr", "br" to ".br", "es" to ".es",
        "it" to ".it", "mx" to ".mx", "sa" to ".sa", "ae" to ".ae", "za" to ".za", "ar" to ".ar",
        "cn" to ".cn",
    )

    // 短的纯 ASCII 关键词（少于 3 个字符）只在按非字母数字切词后精确匹配，
    // 避免误中长单词里的片段。
    private val tokenSep = Regex("[^a-z0-9]+")

    /**
     * n must already be lowercase, because tokenSep treats anything outside a-z and 0-9 as a
     * separator, including uppercase letters and CJK characters.
     */
    private fun nameHits(n: String, key: String): Boolean {
        val k = key.lowercase()
        // Keys with a non-ASCII character, such as "港", count as non-ASCII even when short, so
        // they are matched as substrings.
        val isAsciiShort = k.length < 3 && k.all { it.code < 128 }
        return if (isAsciiShort) {
            // For example, "hk-01" splits into "hk" and "01", so "hk" hits, but "msg node" gives
            // "msg" and "node", so "sg" misses. "香港hk" yields the token "hk" because the CJK
            // characters act as separators.
            tokenSep.split(n).any { it == k }
        } else {
            n.contains(k)
        }
    }

    /** 按名称 / 服务器域名判断国家代码（kr/us/hk…），判不出来返回 "unknown" */
    fun guess(name: String?, server: String?): String {
        val n = (name ?: "").lowercase()
        // Table order decides ties: "香港 cn2" returns "hk" because hk is listed before cn.
        for ((code, kws) in TABLE) {
            if (kws.any { nameHits(n, it) }) return code
        }
        // Null server and null name mean no match. The fallback is reached only when no keyword
        // hit at all.
        val s = (server ?: "").lowercase()
        for ((code, tld) in TLD) {
            // The dot is part of the suffix, so "node.example.jp" gives "jp", while a host merely
            // ending in the letters "jp" without a preceding dot does not.
            if (s.endsWith(tld)) return code
        }
        return "unknown"
    }

}
