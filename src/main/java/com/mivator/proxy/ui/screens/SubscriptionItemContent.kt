package com.mivator.proxy.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.mivator.proxy.data.AppData
import com.mivator.proxy.data.Subscription
import com.mivator.proxy.ui.AppViewModel

import kotlinx.coroutines.CoroutineScope

class SubscriptionItemContent(
    private val items: List<Subscription>,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val data: State<AppData>,
    private val renameTarget: MutableState<Subscription?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // index must be a valid index into items.
        val item = items[index]
        // Number of nodes that came from this subscription, recomputed on each recomposition; a
        // subscription with no matching nodes shows a count of zero, not an error.
        val nodeCount = data.value.nodes.count { node -> node.sourceId == item.id }
        // A change of scope, vm or item rebuilds the callback; otherwise the same instance is
        // reused.
        val onRefresh = remember(scope, vm, item) { RefreshOneSubscriptionAction(scope, vm, item) }
        // renameTarget is not a key, so the first captured state is kept until item changes.
        val onRename = remember(item) { RenameSubscriptionAction(item, renameTarget) }
        val onDelete = remember(vm, item) { DeleteSubscriptionAction(vm, item) }
        SubscriptionDetailCard(item, nodeCount, onRefresh, onRename, onDelete)
    }
}
