package com.welvinix.feature.upload

/**
 * A roster flight offered for the package: the calendar event's id and the text shown for it.
 */
data class FlightDocumentChoice(val id: String, val label: String)
