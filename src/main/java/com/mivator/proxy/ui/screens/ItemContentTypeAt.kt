/*
 * Maps a list index to the content type of the subscription at that index, via the supplied
 * function.
 */
package com.mivator.proxy.ui.screens

import com.mivator.proxy.data.Subscription

private class ItemContentTypeAt(
    private val contentType: (Subscription) -> Any?,
    private val items: List<Subscription>
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
