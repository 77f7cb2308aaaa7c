package com.mivator.proxy.ui.screens

import androidx.compose.runtime.MutableState
import com.mivator.proxy.ui.AppViewModel

/**
 * Add a subscription from a URL or pasted text. A null result closes the
 * dialog; a non-null result is shown as guidance.
 */
internal suspend fun addSubscriptionFromPayload(
    vm: AppViewModel,
    payload: String,
    name: String,
    showAdd: MutableState<Boolean>,
    guidance: MutableState<String?>,
) {
    // Payload comes first and name second, the reverse of onConfirm's order.
    val error = vm.addSubscription(payload, name)
    if (error == null) {
        showAdd.value = false
    } else {
        // On failure the dialog stays open so the input can be corrected.
        guidance.value = error
    }
}
