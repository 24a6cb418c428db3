/*
 * Builds a lazy-list key by passing the index and its item to key.
 */
package com.welvinix.feature.upload

internal class RosterItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any = key.invoke(p1, items[p1])
}
