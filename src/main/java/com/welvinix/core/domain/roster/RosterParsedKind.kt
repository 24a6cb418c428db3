/*
 * Broad row kind the parser derives from each row's activity column.
 */
package com.welvinix.core.domain.roster

enum class RosterParsedKind {
    FLIGHT,
    POSITIONING,
    ACTIVITY,
}
