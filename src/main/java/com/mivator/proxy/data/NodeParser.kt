package com.mivator.proxy.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * 节点 JSON 解析小工具：安全的类型转换，类型不符时返回 null 而不抛异常。
 */
fun JsonElement.asObj(): JsonObject? = this as? JsonObject
/**
 * Objects, primitives and JsonNull all give null here rather than throwing.
 */
fun JsonElement.asArr(): JsonArray? = this as? JsonArray
