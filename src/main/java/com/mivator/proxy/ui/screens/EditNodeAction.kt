/*
 * Click callback that stores the captured node in shared state as the one pending edit.
 */
package com.mivator.proxy.ui.screens

import androidx.compose.runtime.MutableState
import com.mivator.proxy.data.ProxyNode

private class EditNodeAction(
    private val n: ProxyNode,
    private val pendingEdit: MutableState<ProxyNode?>
) : () -> Unit {
    override fun invoke() {
        pendingEdit.value = n
    }
}
