package com.welvinix.app

/**
 * Turns a list index into the key of the item at that position.
 */
private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    // index must lie in 0 until items.size; List.get throws otherwise.
    override fun invoke(index: Int): Any? = key(items[index])
}
