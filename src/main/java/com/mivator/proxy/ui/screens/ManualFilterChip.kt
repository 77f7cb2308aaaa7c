/*
 * Renders the fixed manual chip in a lazy list; it is selected while the shared filter holds
 * "manual", and tapping it writes "manual" into that same filter state.
 */
package com.mivator.proxy.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.mivator.proxy.ui.components.ChipItem

private class ManualFilterChip(private val filter: MutableState<String>) :
    @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(it: LazyItemScope) {
        ChipItem(
            name = "手动",
            selected = filter.value == "manual",
            onClick = { filter.value = "manual" }
        )
    }
}
