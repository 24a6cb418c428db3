package com.welvinix.app

/**
 * Turns a list index into the content type of the item at that position.
 */
private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    // index must lie in 0 until items.size; List.get throws otherwise.
    override fun invoke(index: Int): Any? = contentType(items[index])
}
