/*
 * Lists the five bottom-navigation tabs, each pairing a label with an icon; AppRoot draws them in
 * this declaration order and starts on HOME.
 */
package com.mivator.proxy.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.RssFeed
import androidx.compose.material.icons.filled.Security
import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(val label: String, val icon: ImageVector) {
    HOME("首页", Icons.Filled.Bolt),
    NODES("节点", Icons.Filled.Public),
    SUBS("订阅", Icons.Filled.RssFeed),
    RULES("规则", Icons.Filled.Security),
    /**
     * MORE hosts the menu and its sub-pages.
     */
    MORE("我的", Icons.Filled.Person),
}
