package com.welvinix.core.data.calendar

/**
 * Thrown when the calendar changed after a roster import preview was prepared.
 */
class RosterImportNeedsNewPreview : IllegalStateException("Calendar changed; review the roster again")
