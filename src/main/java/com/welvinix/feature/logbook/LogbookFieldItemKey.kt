/*
 * Maps a list index to the lazy-list key of that item.
 */
package com.welvinix.feature.logbook

class LogbookFieldItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    public override fun invoke(index: Int): Any = key.invoke(items[index])
}
