package com.mivator.proxy.data

/** 一次抓取得到的原始文本、响应头及推断出的名字。 */
data class FetchResult(val text: String, val headers: Map<String, String>, val suggestName: String?)
