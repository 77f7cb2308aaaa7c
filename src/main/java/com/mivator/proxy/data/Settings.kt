/*
 * Holds serializable user settings, where every field has a default that kotlinx.serialization
 * uses when that field is missing.
 */
package com.mivator.proxy.data

import kotlinx.serialization.Serializable

/**
 * Generated copy() is shallow, so copies share one rules object.
 */
@Serializable
data class Settings(
    var selectedNodeId: String = "",
    var autoUpdateSub: Boolean = true,
    var autoConnect: Boolean = false,
    var ipv6: Boolean = false,
    var logRetentionDays: Int = 7,
    var rules: RuleSettings = RuleSettings()
)
