/*
 * Maps raw roster fields to a payroll kind, then totals one month's activities into a summary.
 * calculate reads only each activity's date, kind and block minutes.
 */
package com.welvinix.feature.payroll

import java.time.YearMonth
import java.util.Locale

object RosterPayrollCalculator {
    /**
     * Trims and case-folds the optional fields, but compares entityType exactly as given. The
     * first matching rule wins, so a positioning operation with code IMA is still POSITIONING.
     */
    fun classify(entityType: String, operationType: String?, activityType: String?, code: String?): RosterPayrollKind {
        val operation = operationType?.trim()?.lowercase(Locale.ROOT)
        val activity = activityType?.trim()?.uppercase(Locale.ROOT)
        val symbol = code?.trim()?.uppercase(Locale.ROOT)
        return when {
            operation == "positioning" -> RosterPayrollKind.POSITIONING
            entityType == "calendar.activity" && activity == "FLIGHT" -> RosterPayrollKind.POSITIONING
            symbol == "IMA" -> RosterPayrollKind.IMAGINARIA
            symbol == "RES" -> RosterPayrollKind.RESERVE
            // Only simulator operations are excluded, so a flight with a null operation type
            // counts as operated.
            entityType == "calendar.flight" && operation != "simulator" -> RosterPayrollKind.OPERATED_FLIGHT
            else -> RosterPayrollKind.OTHER
        }
    }

    fun calculate(month: YearMonth, activities: Iterable<RosterPayrollActivity>): RosterPayrollSummary {
        var operatedMinutes = 0
        var positioningMinutes = 0
        var imaginarias = 0
        var reserves = 0
        for (activity in activities) {
            // Activities outside the requested month are skipped, and negative block minutes below
            // add zero.
            if (YearMonth.from(activity.date) != month) continue
            when (activity.kind) {
                RosterPayrollKind.OPERATED_FLIGHT -> operatedMinutes += activity.blockMinutes.coerceAtLeast(0)
                RosterPayrollKind.POSITIONING -> positioningMinutes += activity.blockMinutes.coerceAtLeast(0)
                RosterPayrollKind.IMAGINARIA -> imaginarias += 1
                RosterPayrollKind.RESERVE -> reserves += 1
                RosterPayrollKind.OTHER -> Unit
            }
        }
        // The fourth field is positioning minutes times 30, so 90 minutes gives 2700.
        return RosterPayrollSummary(month, operatedMinutes, positioningMinutes, positioningMinutes * 30, imaginarias, reserves)
    }
}
