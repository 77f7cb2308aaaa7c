package com.mivator.proxy.core

/** 连接状态快照。 */
data class VpnState(
    val status: VpnStatus = VpnStatus.STOPPED,
    val currentNodeId: String? = null,
    val currentNodeName: String = "",
    val currentCore: String = "",        // 当前使用的内核说明
    val autoMode: Boolean = false,       // 是否自动模式
    val upRate: Long = 0,                // 上行速率
    val downRate: Long = 0,              // 下行速率
    val upTotal: Long = 0,               // 累计上行
    val downTotal: Long = 0,             // 累计下行
    val connections: Int = 0,            // 连接数
    val error: String? = null,
    val notice: String? = null,          // 一次性提示
)
