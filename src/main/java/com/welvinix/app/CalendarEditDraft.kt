/*
 * Holds the string fields of one calendar entry being edited; isNew defaults to false.
 */
package com.welvinix.app

data class CalendarEditDraft(
    val id: String,
    val title: String,
    val code: String,
    val date: String,
    val start: String,
    val end: String,
    val origin: String,
    val destination: String,
    val location: String,
    val remarks: String,
    val isNew: Boolean = false,
)
