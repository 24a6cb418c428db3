package com.welvinix.app

/** Maps an item index to the key of the item at that index. */
class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        // i must lie in 0 until items.size; List.get throws otherwise.
        return key(items[i])
    }
}
