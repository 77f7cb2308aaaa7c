package com.mivator.proxy.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.mivator.proxy.data.Subscription

private class SubscriptionItemContent(
    private val items: List<Subscription>,
    private val dataState: State<*>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items.
        val sub = items[i]
        // Number of nodes that came from this subscription
        val count = nodesState(dataState).nodes.count { it.sourceId == sub.id }
        // A subscription with no matching nodes shows a count of zero, not an error.
        SubscriptionCard(sub = sub, nodeCount = count)
    }
}
