/*
 * Turns a per-subscription key function into an index-based one over items.
 */
package com.mivator.proxy.ui.screens

import com.mivator.proxy.data.Subscription

private class FilterItemKeyAt(
    private val key: (Subscription) -> Any?,
    private val items: List<Subscription>
) : (Int) -> Any? {
    override fun invoke(i: Int) = key(items[i])
}
