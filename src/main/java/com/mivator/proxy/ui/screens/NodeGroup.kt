/*
 * Bundles one keyed, titled list of proxy nodes with an optional subscription.
 */
package com.mivator.proxy.ui.screens

import com.mivator.proxy.data.ProxyNode
import com.mivator.proxy.data.Subscription

internal data class NodeGroup(val key: String, val title: String, val sub: Subscription?, val nodes: List<ProxyNode>)
