/*
 * Maps a list index to its item's content type, computed by contentType.
 */
package com.welvinix.feature.logbook

class LogbookRowContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    public override fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
