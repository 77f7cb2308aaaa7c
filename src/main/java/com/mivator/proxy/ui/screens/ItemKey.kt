/*
 * Turns a per-item key function into a per-index one; out-of-range indices throw.
 */
package com.mivator.proxy.ui.screens

class ItemKey<T, R>(
	private val key: Function1<T, R>,
	private val items: List<T>
) : Function1<Int, R>
{
	override fun invoke(
		index: Int
	) = key(items[index])
}
