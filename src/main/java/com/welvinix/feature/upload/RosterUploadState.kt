/*
 * Roster upload state starts idle, empty and not confirmable, with no problem; changed stays null
 * until it is set.
 */
package com.welvinix.feature.upload

data class RosterUploadState(
    val busy: Boolean = false,
    val fileName: String = "",
    val period: String = "",
    val rows: List<UploadRow> = emptyList(),
    val canConfirm: Boolean = false,
    val problem: UploadProblem? = null,
    val changed: Int? = null,
    val repeated: Boolean = false,
)
