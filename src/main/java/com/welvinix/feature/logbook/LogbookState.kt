/*
 * Immutable logbook snapshot. Its defaults give an empty, idle state with no rows, no editor, no
 * problem and zero unreadable records.
 */
package com.welvinix.feature.logbook

import com.welvinix.core.domain.logbook.LogbookBlockPeriodSummary

data class LogbookState(
    val rows: List<LogbookRow> = emptyList(),
    val editor: LogbookEditor? = null,
    val busy: Boolean = false,
    val problem: LogbookProblem? = null,
    val routes: List<MapRoute> = emptyList(),
    val unreadableRecords: Int = 0,
    val blockPeriodSummary: LogbookBlockPeriodSummary? = null,
)
