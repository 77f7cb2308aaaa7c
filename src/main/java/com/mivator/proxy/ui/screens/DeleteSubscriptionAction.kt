/*
 * A no-argument callback that asks the view model to delete the captured subscription by its id.
 */
package com.mivator.proxy.ui.screens

import com.mivator.proxy.data.Subscription
import com.mivator.proxy.ui.AppViewModel

internal class DeleteSubscriptionAction(
    private val vm: AppViewModel,
    private val sub: Subscription,
) : () -> Unit {
    override fun invoke() {
        vm.deleteSubscription(sub.id)
    }
}
