/*
 * Maps a list index to the content type contentType gives that item.
 */
package com.welvinix.feature.logbook

class LogbookFieldContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    public override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
