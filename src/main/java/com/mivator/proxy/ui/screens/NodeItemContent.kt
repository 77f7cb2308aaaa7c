/*
 * Renders one lazy-list row for the proxy node at the given index. Its selected and connected
 * flags come from reading the app data and VPN state during composition, so a change to either
 * recomposes the row. The edit and delete handlers only store the node in pendingEdit or
 * pendingDelete for other code to act on.
 */
package com.mivator.proxy.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.mivator.proxy.core.VpnState
import com.mivator.proxy.core.VpnStatus
import com.mivator.proxy.data.AppData
import com.mivator.proxy.data.ProxyNode
import com.mivator.proxy.ui.AppViewModel

class NodeItemContent(
    private val items: List<ProxyNode>,
    private val vm: AppViewModel,
    private val data: State<AppData>,
    private val vpn: State<VpnState>,
    private val pendingEdit: MutableState<ProxyNode?>,
    private val pendingDelete: MutableState<ProxyNode?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val selected = data.value.settings.selectedNodeId == item.id
        // A node counts as connected only when the status is CONNECTED and its id is the current
        // one, so a node that is selected but not yet connected is not marked connected.
        val active = vpn.value.status == VpnStatus.CONNECTED && vpn.value.currentNodeId == item.id
        val onSelect = { vm.selectAndUse(item) }
        val onTest = { vm.testOne(item) }
        // Only manually added nodes can be edited or deleted
        val manual = item.sourceId == "manual"
        NodeRow(
            node = item,
            isSelected = selected,
            isConnected = active,
            onClick = onSelect,
            onTest = onTest,
            onEdit = if (manual) {
                { pendingEdit.value = item }
            } else {
                null
            },
            onDelete = if (manual) {
                { pendingDelete.value = item }
            } else {
                null
            })
    }
}
