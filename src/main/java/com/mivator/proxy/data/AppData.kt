/*
 * Serializable root state holding subscriptions, nodes and settings, each starting empty or at
 * default values.
 */
package com.mivator.proxy.data

import kotlinx.serialization.Serializable

@Serializable
data class AppData(
    var subscriptions: MutableList<Subscription> = mutableListOf(),
    var nodes: MutableList<ProxyNode> = mutableListOf(),
    var settings: Settings = Settings()
)
