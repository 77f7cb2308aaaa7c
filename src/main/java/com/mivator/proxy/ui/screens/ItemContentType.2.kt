package com.mivator.proxy.ui.screens

class ItemContentType<T, R>(
	private val contentType: Function1<T, R>,
	private val items: List<T>
) : Function1<Int, R>
{
	/**
	 * Maps a list index to the content type of that item; the index must lie within items.
	 */
	override fun invoke(
		p1: Int
	) = contentType(items[p1])
}
