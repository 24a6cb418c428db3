package com.welvinix.app

/** Maps an item index to the content type of the item at that index. */
class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // i must lie in 0 until items.size; List.get throws otherwise.
        return contentType(items[i])
    }
}
