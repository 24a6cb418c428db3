package com.welvinix.core.data.logbook

/**
 * Values a logbook entry created from a roster flight starts with: the crew role, and the pilot
 * name used as pilot in command when that role is PIC.
 */
data class RosterLogbookDefaults(val role: String?, val pilotName: String?)
