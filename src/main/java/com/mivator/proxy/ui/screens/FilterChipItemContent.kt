/*
 * Draws one subscription chip per lazy-list index; the chip is selected when the shared filter
 * equals that subscription's id, and tapping it sets the filter to that id.
 */
package com.mivator.proxy.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.mivator.proxy.data.Subscription
import com.mivator.proxy.ui.components.ChipItem

private class FilterChipItemContent(
    private val items: List<Subscription>,
    private val filter: MutableState<String>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items.
        val sub = items[i]
        ChipItem(
            name = sub.name,
            selected = filter.value == sub.id,
            onClick = { filter.value = sub.id }
        )
    }
}
