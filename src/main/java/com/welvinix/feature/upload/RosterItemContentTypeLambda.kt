/*
 * Gives the lazy list a content type of null for every index.
 */
package com.welvinix.feature.upload

internal class RosterItemContentTypeLambda(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = items[p1]?.let {
        null
    }
}
