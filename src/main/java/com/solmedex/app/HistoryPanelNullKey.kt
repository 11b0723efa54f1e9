/*
 * Key function that returns null for any value passed.
 */
package com.solmedex.app

internal object HistoryPanelNullKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
