/*
 * Maps an index to the key computed for the item there.
 */
package com.welvinix.feature.logbook

class LogbookRowItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    public override fun invoke(index: Int): Any = key.invoke(items.get(index))
}
