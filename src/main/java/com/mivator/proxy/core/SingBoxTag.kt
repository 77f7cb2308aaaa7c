package com.mivator.proxy.core

/** 配置使用的 outbound 标签。 */
object SingBoxTag {
    /**
     * These must match outbound tags used in the configuration.
     */
    const val SELECT = "select"
    const val AUTO = "auto"
}
