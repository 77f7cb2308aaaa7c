package com.mivator.proxy.ui.screens

class ItemContentType<T>(private val contentType: (T) -> Any?, private val items: List<T>) :
    (Int) -> Any? {
    /**
     * Looks up by index like the keys, so index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
