/*
 * Click callback that hands the captured node to the view model's selectAndUse.
 */
package com.mivator.proxy.ui.screens

import com.mivator.proxy.data.ProxyNode
import com.mivator.proxy.ui.AppViewModel

private class SelectNodeAction(private val vm: AppViewModel, private val n: ProxyNode) :
    () -> Unit {
    override fun invoke() {
        vm.selectAndUse(n)
    }
}
