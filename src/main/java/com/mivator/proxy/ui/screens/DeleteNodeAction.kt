/*
 * Click callback that stores the captured node as pending deletion; it removes nothing itself.
 */
package com.mivator.proxy.ui.screens

import androidx.compose.runtime.MutableState
import com.mivator.proxy.data.ProxyNode

private class DeleteNodeAction(
    private val n: ProxyNode,
    private val pendingDelete: MutableState<ProxyNode?>
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = n
    }
}
