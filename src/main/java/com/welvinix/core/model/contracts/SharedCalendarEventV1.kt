/*
 * Holds one shared calendar event as a kotlinx.serialization record; id, type, title and date are
 * required, while every other field defaults to null.
 */
package com.welvinix.core.model.contracts

import kotlinx.serialization.Serializable

/**
 * The null defaults let decoding succeed when the optional keys are absent from the input.
 */
@Serializable
data class SharedCalendarEventV1(
    val id: String,
    val type: String,
    val title: String,
    val date: String,
    val code: String? = null,
    val endDate: String? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val startUtc: String? = null,
    val endUtc: String? = null,
    val zoneLabel: String? = null,
    val location: String? = null,
    val from: String? = null,
    val to: String? = null
)
