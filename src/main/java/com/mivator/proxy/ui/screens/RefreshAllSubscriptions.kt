/*
 * A suspending wrapper around refreshAll, so it can only run inside a coroutine.
 */
package com.mivator.proxy.ui.screens

import com.mivator.proxy.ui.AppViewModel

private suspend fun refreshAllSubscriptions(vm: AppViewModel) {
    vm.refreshAll()
}
