/*
 * Groups each string under itself, so eachCount gives how often each string occurs.
 */
package com.welvinix.app

import kotlin.collections.Grouping

class SuggestionGrouping(
    private val source: Iterable<String>,
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()

    override fun keyOf(element: String): String = element
}
