/*
 * A no-argument callback that only records which subscription is chosen for renaming.
 */
package com.mivator.proxy.ui.screens

import androidx.compose.runtime.MutableState
import com.mivator.proxy.data.Subscription

internal class RenameSubscriptionAction(
    private val sub: Subscription,
    private val renameTarget: MutableState<Subscription?>,
) : () -> Unit {
    override fun invoke() {
        // Nothing is renamed here; this state write is the only effect.
        renameTarget.value = sub
    }
}
