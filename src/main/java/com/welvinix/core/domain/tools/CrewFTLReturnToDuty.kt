/*
 * Works out when a crew member may return to duty after release. It builds a minimum rest in
 * minutes and a required count of local nights, then returns the later of the end of that rest and
 * the end of the last qualifying night. evaluate first lists every absent input, then rejects a
 * bad time zone, bad duty chronology and conflicting extension modes before any rule runs. Each
 * rule that applies adds minutes or raises a floor, and records a note name that comes back in
 * appliedRules. Home-base nights come from CrewFTLReferenceTables.
 */
package com.welvinix.core.domain.tools

import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import kotlin.math.max

object CrewFTLReturnToDuty {
    fun evaluate(input: FTLReturnToDutyInput): FTLReturnToDutyResult {
        val missing = buildList {
            if (input.dutyStartUTC == null) add("dutyStartUTC")
            if (input.actualReleaseUTC == null) add("actualReleaseUTC")
            if (input.restTimeZoneIdentifier == null) add("restTimeZoneIdentifier")
            if (input.atHomeBase == null) add("atHomeBase")
            if (input.extendedWithInflightRest == null) add("extendedWithInflightRest")
            if (input.crossedFourHourTimeDifference == null) add("crossedFourHourTimeDifference")
            if (input.recurrentRecoveryDue == null) add("recurrentRecoveryDue")
            if (input.alternatingDirectionRecoveryDue == null) add("alternatingDirectionRecoveryDue")
            if (input.plannedRestStrategy == null) add("plannedRestStrategy")
            if (input.lateToEarlyLocalNightDue == null) add("lateToEarlyLocalNightDue")
            if (input.fourDisruptiveDutiesRecoveryDue == null) add("fourDisruptiveDutiesRecoveryDue")
            if (input.twoLocalDaysRecoveryDue == null) add("twoLocalDaysRecoveryDue")
            // Any value other than true is listed as missing here, so an explicit false is
            // reported the same way as null.
            if (input.plannedRestStrategy == FTLPlannedRestStrategy.TWO_HOURS_BEFORE_AND_AFTER &&
                input.precedingPlannedRestConfirmed != true
            ) add("precedingPlannedRestConfirmed")
            // Transfer minutes are asked for only away from base and time-difference history only
            // at home base, so a null atHomeBase asks for neither.
            if (input.atHomeBase == false && input.hotelTransferMinutes == null) add("hotelTransferMinutes")
            if (input.atHomeBase == true) {
                if (input.maximumTimeDifferenceMinutes == null) add("maximumTimeDifferenceMinutes")
                if (input.elapsedSinceFirstReportMinutes == null) add("elapsedSinceFirstReportMinutes")
            }
        }
        if (missing.isNotEmpty()) return FTLReturnToDutyResult(
            FTLReturnStatus.MISSING_DATA,
            missingFields = missing,
        )
        val start = input.dutyStartUTC!!
        val release = input.actualReleaseUTC!!
        // An identifier that ZoneId.of rejects is returned as a missing valid zone instead of
        // being thrown.
        val zone = runCatching { ZoneId.of(input.restTimeZoneIdentifier!!) }.getOrElse {
            return FTLReturnToDutyResult(
                FTLReturnStatus.MISSING_DATA,
                missingFields = listOf("validRestTimeZone"),
            )
        }
        val durationMillis = Duration.between(start, release).toMillis()
        // A release before the duty start, or more than 72 hours after it, is refused as bad
        // chronology.
        if (durationMillis < 0 || durationMillis > 72L * 60 * 60 * 1_000) {
            return FTLReturnToDutyResult(
                FTLReturnStatus.MISSING_DATA,
                missingFields = listOf("validDutyChronology"),
            )
        }
        // Rounds up to whole minutes, so 600_001 ms gives 11 minutes.
        val dutyMinutes = ((durationMillis + 59_999) / 60_000).toInt()
        val home = input.atHomeBase!!
        val inflight = input.extendedWithInflightRest!!
        val firstCrossing = input.crossedFourHourTimeDifference!!
        val strategy = input.plannedRestStrategy!!
        // Inflight rest together with any planned extension strategy is refused outright.
        if (inflight && strategy != FTLPlannedRestStrategy.NOT_APPLICABLE) {
            return FTLReturnToDutyResult(
                FTLReturnStatus.NOT_EVALUATED,
                missingFields = listOf("incompatibleExtensionModes"),
            )
        }
        val notes = mutableListOf<String>()
        // The floor is the preceding duty or a fixed minimum: an 800-minute duty at home gives
        // 800, and a 540-minute duty away gives 600.
        var baseMinutes = max(dutyMinutes, if (home) 720 else 600)
        if (home) {
            notes += "homeBaseMaxPrecedingDutyOr12h"
        } else {
            notes += "awayMaxPrecedingDutyOr10h"
        }
        // Operator precedence reads this as inflight, or away from base together with a first
        // crossing.
        if (inflight || !home && firstCrossing) {
            baseMinutes = max(baseMinutes, 840)
            notes += if (inflight) "inflightExtensionDestination14h"
            else "awayFourHourDifference14h"
        }
        var baseLocalNights = 0
        if (!home) {
            val transfer = input.hotelTransferMinutes!!
            // A transfer outside 0..360 minutes is refused before anything is added.
            if (transfer !in 0..360) return FTLReturnToDutyResult(
                FTLReturnStatus.MISSING_DATA,
                missingFields = listOf("validHotelTransferMinutes"),
            )
            // Each transfer minute beyond 30 adds two minutes of rest, so a 45-minute transfer
            // adds 30.
            baseMinutes += max(transfer - 30, 0) * 2
            if (transfer > 30) notes += "hotelTransferOver30Minutes"
        }
        // Extension minutes are added on top of the floors above, so a 14-hour floor of 840 with
        // FOUR_HOURS_AFTER becomes 1080.
        when (strategy) {
            FTLPlannedRestStrategy.TWO_HOURS_BEFORE_AND_AFTER -> {
                baseMinutes += 120
                notes += "plannedExtension2hBeforeAndAfter"
            }
            FTLPlannedRestStrategy.FOUR_HOURS_AFTER -> {
                baseMinutes += 240
                notes += "plannedExtension4hAfter"
            }
            else -> Unit
        }
        if (home) {
            // A null from the table means the history fits no row, and this is reported as missing
            // data.
            val requiredNights = CrewFTLReferenceTables.requiredHomeLocalNights(
                input.maximumTimeDifferenceMinutes!!,
                input.elapsedSinceFirstReportMinutes!!,
            ) ?: return FTLReturnToDutyResult(
                FTLReturnStatus.MISSING_DATA,
                missingFields = listOf("validTimeZoneRotationHistory"),
            )
            baseLocalNights = requiredNights
            if (requiredNights > 0) notes += "homeTimeZoneRecoveryNights"
        }
        // The recovery flags below only raise values through max, so their order among themselves
        // does not change the result.
        var localNights = baseLocalNights
        if (input.recurrentRecoveryDue!!) {
            baseMinutes = max(baseMinutes, 2_160)
            localNights = max(localNights, 2)
            notes += "recurrentRecovery36hAnd2Nights"
        }
        if (input.alternatingDirectionRecoveryDue!!) {
            localNights = max(localNights, 3)
            notes += "alternatingDirection3Nights"
        }
        if (input.lateToEarlyLocalNightDue!!) {
            localNights = max(localNights, 1)
            notes += "lateToEarlyLocalNight"
        }
        if (input.fourDisruptiveDutiesRecoveryDue!!) {
            baseMinutes = max(baseMinutes, 3_600)
            notes += "fourDisruptiveDuties60hRecovery"
        }
        // Returns partial figures with NOT_EVALUATED instead of a return time.
        if (input.twoLocalDaysRecoveryDue!!) {
            return FTLReturnToDutyResult(
                FTLReturnStatus.NOT_EVALUATED,
                minimumRestMinutes = baseMinutes,
                requiredLocalNights = localNights,
                missingFields = listOf("twoLocalDaysRecovery"),
                appliedRules = notes,
            )
        }
        // A null means no qualifying night was found in the search span, so only the minimums are
        // returned.
        val restNightsComply = endOfQualifyingLocalNights(localNights, release, zone)
            ?: return FTLReturnToDutyResult(
                FTLReturnStatus.NOT_EVALUATED,
                minimumRestMinutes = baseMinutes,
                requiredLocalNights = localNights,
                appliedRules = notes,
            )
        // The result is the later of the base rest end and the end of the last required night.
        val restEnd = release.plusSeconds(baseMinutes * 60L)
        return FTLReturnToDutyResult(
            FTLReturnStatus.CALCULATED,
            maxOf(restEnd, restNightsComply),
            baseMinutes,
            localNights,
            appliedRules = notes,
        )
    }

    // Finds the end of the count-th local night (22:00-08:00 window) that allows 8 hours of rest after release.
    private fun endOfQualifyingLocalNights(
        count: Int,
        release: Instant,
        zone: ZoneId,
    ): Instant? {
        // With no nights required the release itself is returned, and it never beats restEnd in
        // maxOf.
        if (count == 0) return release
        val firstDate = release.atZone(zone).toLocalDate()
        var found = 0
        // Starts one day before the release date, so a window that opened the evening before still
        // counts, and checks 17 windows in all.
        for (offset in -1L..15L) {
            val date = firstDate.plusDays(offset)
            // Each window runs from 22:00 to 08:00 the next day in the rest zone, and is converted
            // through ZoneId so daylight-saving shifts apply.
            val windowStart = date.atTime(LocalTime.of(22, 0)).atZone(zone).toInstant()
            val windowEnd = date.plusDays(1).atTime(LocalTime.of(8, 0)).atZone(zone).toInstant()
            // A release at 23:30 gives 07:30, which qualifies, while a release at 01:00 gives
            // 09:00, which misses the 08:00 close.
            val earliestStart = maxOf(windowStart, release).plusSeconds(8L * 3_600)
            // The && short-circuit means only qualifying windows advance found.
            if (!earliestStart.isAfter(windowEnd) && ++found == count) return earliestStart
        }
        return null
    }
}
