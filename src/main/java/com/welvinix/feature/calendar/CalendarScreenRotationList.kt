/*
 * Fills a lazy list with one item per rotation. The class itself serves as the LazyListScope
 * content function. It keys each item by rotation id and hands index-based rendering to
 * CalendarScreenRotationListItemContent, which is built from the same list.
 */
package com.welvinix.feature.calendar

import androidx.compose.foundation.lazy.LazyListScope

import com.welvinix.core.domain.calendar.CalendarEvent
import com.welvinix.core.domain.calendar.CalendarRotation

/**
 * Keying by id keeps an item's state with its rotation when the list reorders, and Compose
 * requires these ids to be unique.
 */
private val rotationKeyFunction: (CalendarRotation) -> Any = CalendarRotation::id

internal class CalendarScreenRotationList(
    private val rotations: List<CalendarRotation>,
    private val professional: Boolean,
    private val onEventSelected: (CalendarEvent) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        val items = rotations
        val key = rotationKeyFunction
        // No content type is set for the rotation items.
        val contentType: (CalendarRotation) -> Any? = { null }
        val itemContent = CalendarScreenRotationListItemContent(items, professional, onEventSelected)
        // The key, content type and content lambdas all index the same captured list, so index i
        // always refers to one rotation.
        scope.items(count = items.size, key = { index -> key(items[index]) }, contentType = { index -> contentType(items[index]) }, itemContent = { index -> itemContent(this, index) })
    }
}
