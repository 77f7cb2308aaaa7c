/*
 * Key function that returns null for every item, whatever is passed in.
 */
package com.mivator.proxy.ui.screens

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
