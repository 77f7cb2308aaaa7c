package com.mivator.proxy.ui.screens

/**
 * A null key leaves every item keyed by its position in the list.
 */
object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
