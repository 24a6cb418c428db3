/*
 * Judges a delayed-report duty in stages. It first collects any absent inputs and returns
 * MISSING_DATA. It then fixes the logical first delayed report and the instant counting starts
 * from, checks the notice window and the delay, and stops at ten hours or more of delay. Otherwise
 * CrewFTLBasicFDP gives a limit at the original report, which is lowered to the limit at the
 * delayed report once the delay reaches four hours. Every path ends in MISSING_DATA or
 * NOT_EVALUATED, and the last one carries the observed minutes and the limit minutes.
 */
package com.welvinix.core.domain.tools

import java.time.Duration
import java.time.Instant
import kotlin.math.min

object CrewFTLDelayedReport {
    const val REFERENCE = "MO-A 7.1.7.1.10 · p. 7-29 · R09 RT03 · CS FTL.1.205(d)"

    fun evaluate(input: FTLDelayedReportInput): FTLRuleResult {
        val missing = mutableListOf<String>()
        if (input.originalReportUTC == null) missing += "originalReportUTC"
        if (input.actualDelayedReportUTC == null) missing += "actualDelayedReportUTC"
        if (input.firstNotificationUTC == null) missing += "firstNotificationUTC"
        if (input.lastOnUTC == null) missing += "lastOnUTC"
        if (input.operatedSectors == null) missing += "operatedSectors"
        if (input.acclimatisation == null) missing += "acclimatisation"
        // A null acclimatisation also differs from X, so it adds the time zone to the list as well
        // as itself.
        if (input.acclimatisation != FTLAcclimatisation.X && input.referenceTimeZoneIdentifier == null) {
            missing += "referenceTimeZoneIdentifier"
        }
        // Null counts as missing, while false means two notifications and pulls in the extra
        // timestamps checked below.
        if (input.singleNotificationConfirmed == null) missing += "singleNotification"

        if (missing.isNotEmpty()) {
            return FTLRuleResult(
                status = FTLRuleStatus.MISSING_DATA,
                observedMinutes = null,
                limitMinutes = null,
                missingFields = missing,
                reference = REFERENCE,
            )
        }

        // These cannot throw, because each value was checked above.
        val originalReport = requireNotNull(input.originalReportUTC)
        val actualReport = requireNotNull(input.actualDelayedReportUTC)
        val firstNotice = requireNotNull(input.firstNotificationUTC)
        val lastOn = requireNotNull(input.lastOnUTC)
        val sectors = requireNotNull(input.operatedSectors)
        val acclimatisation = requireNotNull(input.acclimatisation)

        // Both names are listed even if only one of the two timestamps is absent.
        if (input.singleNotificationConfirmed == false &&
            (input.firstDelayedReportUTC == null || input.secondNotificationUTC == null)
        ) {
            return FTLRuleResult(
                status = FTLRuleStatus.NOT_EVALUATED,
                observedMinutes = null,
                limitMinutes = null,
                missingFields = listOf("firstDelayedReportUTC", "secondNotificationUTC"),
                reference = REFERENCE,
            )
        }

        // With a single notification the actual delayed report is the only delay, so both roles
        // share that instant.
        val logicalFirstDelay = if (input.singleNotificationConfirmed == false) {
            requireNotNull(input.firstDelayedReportUTC)
        } else {
            actualReport
        }
        // The two-notification branch needs the order first notice < second notice < first delayed
        // report < actual report, with the first delayed report after the original report. Any
        // other order returns NOT_EVALUATED.
        val effectiveRest = when {
            input.singleNotificationConfirmed != false -> actualReport
            requireNotNull(input.secondNotificationUTC) > firstNotice &&
                requireNotNull(input.secondNotificationUTC) < logicalFirstDelay &&
                logicalFirstDelay > originalReport &&
                actualReport > logicalFirstDelay -> {
                // Counted from one hour after the second notification, or the first delayed report if earlier.
                val secondNotice = requireNotNull(input.secondNotificationUTC)
                // Example: a second notice at 10:00 and a first delayed report at 12:00 give
                // 11:00. A first delayed report at 10:30 is earlier, so 10:30 is used instead.
                val earlySecondStart = secondNotice.plusSeconds(60 * 60L)
                if (earlySecondStart < logicalFirstDelay) earlySecondStart else logicalFirstDelay
            }
            else -> {
                return FTLRuleResult(
                    status = FTLRuleStatus.NOT_EVALUATED,
                    observedMinutes = null,
                    limitMinutes = null,
                    missingFields = listOf("delayedReportTiming"),
                    reference = REFERENCE,
                )
            }
        }

        val delayAfterDPT = Duration.between(originalReport, logicalFirstDelay)
        val notificationNotice = Duration.between(firstNotice, originalReport)
        // Needs a positive delay, last-on not before the actual report, and notice of 60 to 90
        // minutes inclusive. Notice at 07:30 for a 09:00 report gives 90 and passes, while 07:29
        // gives 91 and fails.
        val validNoticeAndDelay = !delayAfterDPT.isZero && !delayAfterDPT.isNegative &&
            !lastOn.isBefore(actualReport) &&
            notificationNotice >= Duration.ofMinutes(60) &&
            notificationNotice <= Duration.ofMinutes(90)
        if (!validNoticeAndDelay) {
            return FTLRuleResult(
                status = FTLRuleStatus.NOT_EVALUATED,
                observedMinutes = null,
                limitMinutes = null,
                missingFields = listOf("delayedReportTiming"),
                reference = REFERENCE,
            )
        }

        // This is measured from the original report to the actual report, not to the logical first
        // delay.
        val complexCaseTriggered = Duration.between(originalReport, actualReport) >= Duration.ofHours(10)
        if (complexCaseTriggered) {
            return FTLRuleResult(
                status = FTLRuleStatus.NOT_EVALUATED,
                observedMinutes = null,
                limitMinutes = null,
                missingFields = listOf("delayedReportComplexCase"),
                reference = REFERENCE,
            )
        }

        val originalFDP = CrewFTLBasicFDP.evaluate(
            FTLBasicInput(
                reportUTC = originalReport,
                lastOnUTC = lastOn,
                referenceTimeZoneIdentifier = input.referenceTimeZoneIdentifier,
                operatedSectors = sectors,
                acclimatisation = acclimatisation,
            )
        )
        // A missing limit passes on the basic evaluator's missing fields. MISSING_DATA stays
        // MISSING_DATA, and every other status becomes NOT_EVALUATED.
        val originalLimit = originalFDP.limitMinutes ?: return FTLRuleResult(
            status = if (originalFDP.status == FTLRuleStatus.MISSING_DATA) {
                FTLRuleStatus.MISSING_DATA
            } else {
                FTLRuleStatus.NOT_EVALUATED
            },
            observedMinutes = null,
            limitMinutes = null,
            missingFields = originalFDP.missingFields,
            reference = REFERENCE,
        )

        var limit = originalLimit
        // Only a delay of four hours or more re-evaluates at the delayed report time, and the
        // lower limit wins: 780 and 720 give 720.
        if (delayAfterDPT >= Duration.ofHours(4)) {
            val delayedFDP = CrewFTLBasicFDP.evaluate(
                FTLBasicInput(
                    reportUTC = logicalFirstDelay,
                    lastOnUTC = lastOn,
                    referenceTimeZoneIdentifier = input.referenceTimeZoneIdentifier,
                    operatedSectors = sectors,
                    acclimatisation = acclimatisation,
                )
            )
            val delayedLimit = delayedFDP.limitMinutes ?: return FTLRuleResult(
                status = if (delayedFDP.status == FTLRuleStatus.MISSING_DATA) {
                    FTLRuleStatus.MISSING_DATA
                } else {
                    FTLRuleStatus.NOT_EVALUATED
                },
                observedMinutes = null,
                limitMinutes = null,
                missingFields = delayedFDP.missingFields,
                reference = REFERENCE,
            )
            limit = min(originalLimit, delayedLimit)
        }

        // This is never negative, because counting never starts after the actual report and
        // last-on is not before it.
        val effectiveMinutes = ceilingMinutes(Duration.between(effectiveRest, lastOn))
        // Only the list of open items depends on this flag, and null counts the same as false.
        val missingOperator = if (input.suitableLocationConfirmed == true) {
            listOf("operatorProcedureUnverified")
        } else {
            listOf("delayedNoticeConditions", "operatorProcedureUnverified")
        }
        return FTLRuleResult(
            status = FTLRuleStatus.NOT_EVALUATED,
            observedMinutes = effectiveMinutes,
            limitMinutes = limit,
            missingFields = missingOperator,
            reference = REFERENCE,
        )
    }

    // Rounds up to whole minutes.
    private fun ceilingMinutes(duration: Duration): Long {
        // Example: 90,001 ms becomes (90,001 + 59,999) / 60,000 = 2 minutes, and exactly 120,000
        // ms stays 2.
        val millis = duration.toMillis()
        return (millis + 59_999) / 60_000
    }
}
