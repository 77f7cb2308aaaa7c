/*
 * Click callback that sets the shared filter to the captured subscription's id, selecting that
 * subscription's chip.
 */
package com.mivator.proxy.ui.screens

import androidx.compose.runtime.MutableState
import com.mivator.proxy.data.Subscription

private class SelectSubscriptionFilter(
    private val sub: Subscription,
    private val filter: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        filter.value = sub.id
    }
}
