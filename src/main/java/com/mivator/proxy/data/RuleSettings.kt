package com.mivator.proxy.data

import kotlinx.serialization.Serializable

/**
 * 规则开关设置
 */
@Serializable
data class RuleSettings(
    var blockAds: Boolean = true,           // 屏蔽广告
    var cnDirect: Boolean = true,           // 国内直连
    var streamingProxy: Boolean = true,     // 流媒体代理
    var lanDirect: Boolean = true,          // 局域网直连
    var blockPrivacy: Boolean = false       // 隐私防护
) : java.io.Serializable
