/*
 * Hands a fixed list of libbox interfaces out in order; calling next() past the end throws, so
 * callers check hasNext() first.
 */
package com.mivator.proxy.core

import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator

class NetworkInterfaceIteratorImpl(
    private val items: List<NetworkInterface>
) : NetworkInterfaceIterator {
    private var index = 0
    override fun hasNext(): Boolean = index < items.size
    override fun next(): NetworkInterface = items[index++]
}
