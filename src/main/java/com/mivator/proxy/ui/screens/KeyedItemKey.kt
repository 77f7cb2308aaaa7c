/*
 * Turns a list index into the key of the item at that position.
 */
package com.mivator.proxy.ui.screens

class KeyedItemKey<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
