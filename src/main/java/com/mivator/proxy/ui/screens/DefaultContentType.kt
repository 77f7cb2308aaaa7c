/*
 * A function object that ignores its item and always returns null.
 */
package com.mivator.proxy.ui.screens

object DefaultContentType : Function1<Any?, Void?>
{
	override fun invoke(
		item: Any?
	) = null
}
