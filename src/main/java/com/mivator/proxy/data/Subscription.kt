/*
 * A serializable record of one subscription, its refresh timing and node count.
 */
package com.mivator.proxy.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any field.
 */
@Serializable
data class Subscription(
    var id: String = "",
    var name: String = "",
    var url: String = "",
    var info: MutableList<String> = mutableListOf(),
    var updatedAt: Long = 0,
    var intervalHours: Int = 24,
    var nodeCount: Int = 0
)
