package com.mivator.proxy.core

import io.nekohasekai.libbox.StringIterator

class StringIteratorImpl(
    private val items: List<String>
) : StringIterator {
    private var index = 0
    override fun hasNext(): Boolean = index < items.size
    /**
     * Has no bounds check, so call it only after hasNext returns true.
     */
    override fun next(): String = items[index++]
}
