/*
 * Reports how many entries an import changed and whether it was already imported.
 */
package com.welvinix.core.data.calendar

data class RosterImportResult(
    val changed: Int,
    val alreadyImported: Boolean,
)
