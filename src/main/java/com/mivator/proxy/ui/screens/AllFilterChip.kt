/*
 * Renders the fixed all-nodes chip in a lazy list; it shows as selected while the shared filter
 * holds "all", and tapping it writes "all" back.
 */
package com.mivator.proxy.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.mivator.proxy.ui.components.ChipItem

private class AllFilterChip(private val filter: MutableState<String>) :
    @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(it: LazyItemScope) {
        ChipItem(
            name = "全部节点",
            selected = filter.value == "all",
            onClick = { filter.value = "all" }
        )
    }
}
