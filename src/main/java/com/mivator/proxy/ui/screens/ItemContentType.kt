package com.mivator.proxy.ui.screens

class ItemContentType<T, R>(private val contentType: (T) -> R, private val items: List<T>) :
    (Int) -> R {
    /**
     * Maps a list index to the content type of that item; looks up by index like the keys, so
     * index must be within items.
     */
    override fun invoke(index: Int): R = contentType(items[index])
}
