/*
 * A no-argument callback that refreshes one captured subscription without blocking its caller.
 */
package com.mivator.proxy.ui.screens

import com.mivator.proxy.data.Subscription
import com.mivator.proxy.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RefreshOneSubscriptionAction(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val sub: Subscription,
) : () -> Unit {
    override fun invoke() {
        // launch returns at once; the refresh runs later in the given scope and stops if that
        // scope is cancelled.
        scope.launch { vm.refreshOne(sub) }
    }
}
