/*
 * Builds a stepwise FTL calculator screen in Compose: the user picks a mode, enters report, route
 * and last-on times and rest details, and on step 5 the matching domain calculator turns the
 * parsed inputs into a result card. Times are typed as "yyyy-MM-dd HH:mm", either in UTC or in the
 * local clock of an airport taken from the supplied map, and the top-level helpers parse, convert
 * and disambiguate that text through CrewFTLClock. CrewFTLContent keeps its inputs in saved state
 * and reparses them on each composition into one shared FTLBasicInput. The result it shows is
 * handed to the help dialog composed after it in the same pass. The remaining composables draw
 * fields, result cards, the help dialog and the reference tables read from CrewFTLReferenceTables.
 */
package com.welvinix.feature.tools

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welvinix.core.domain.calendar.CalendarEvent
import com.welvinix.core.domain.calendar.CalendarEventKind
import com.welvinix.core.domain.tools.CrewFTLBasicFDP
import com.welvinix.core.domain.tools.CrewFTLClock
import com.welvinix.core.domain.tools.CrewFTLCommanderDiscretion
import com.welvinix.core.domain.tools.CrewFTLCumulative
import com.welvinix.core.domain.tools.CrewFTLDelayedReport
import com.welvinix.core.domain.tools.CrewFTLInflightRest
import com.welvinix.core.domain.tools.CrewFTLPlannedExtension
import com.welvinix.core.domain.tools.CrewFTLReferenceTables
import com.welvinix.core.domain.tools.CrewFTLReturnToDuty
import com.welvinix.core.domain.tools.CrewFTLSplitDuty
import com.welvinix.core.domain.tools.CrewTimeInput
import com.welvinix.core.domain.tools.FTLBasicInput
import com.welvinix.core.domain.tools.FTLCrewKind
import com.welvinix.core.domain.tools.FTLCumulativeWindow
import com.welvinix.core.domain.tools.FTLDelayedReportInput
import com.welvinix.core.domain.tools.FTLDiscretionAdvice
import com.welvinix.core.domain.tools.FTLDiscretionInput
import com.welvinix.core.domain.tools.FTLDiscretionStatus
import com.welvinix.core.domain.tools.FTLInflightRestInput
import com.welvinix.core.domain.tools.FTLLocalResolution
import com.welvinix.core.domain.tools.FTLPlannedExtensionInput
import com.welvinix.core.domain.tools.FTLPlannedRestStrategy
import com.welvinix.core.domain.tools.FTLRestFacility
import com.welvinix.core.domain.tools.FTLReturnStatus
import com.welvinix.core.domain.tools.FTLReturnToDutyInput
import com.welvinix.core.domain.tools.FTLReturnToDutyResult
import com.welvinix.core.domain.tools.FTLRuleResult
import com.welvinix.core.domain.tools.FTLRuleStatus
import com.welvinix.core.domain.tools.FTLSplitDutyInput
import com.welvinix.core.model.AirportIdentity
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.abs

/**
 * Because of the UTC zone override, formatting an Instant with this gives UTC wall time. Parsing
 * with it yields only the typed date and time fields, so localResolution reuses the same pattern
 * to read local clock text.
 */
internal val utcFormat: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC)

/**
 * Reads text as a UTC time after trimming spaces at both ends. Text that does not match the
 * pattern exactly, such as a missing minute field, gives null instead of throwing.
 */
internal fun parseUTC(value: String): Instant? = runCatching {
    LocalDateTime.parse(value.trim(), utcFormat).toInstant(ZoneOffset.UTC)
}.getOrNull()

/**
 * Returns null when the zone is null or blank or the text cannot be parsed. Otherwise CrewFTLClock
 * decides whether the wall time is unique, ambiguous or nonexistent in that zone.
 */
internal fun localResolution(value: String, zone: String?): FTLLocalResolution? {
    if (zone.isNullOrBlank()) return null
    val local = runCatching { LocalDateTime.parse(value.trim(), utcFormat) }.getOrNull()
        ?: return null
    return CrewFTLClock.resolve(local, zone)
}

/**
 * Turns typed text into an instant for the selected clock. A local time in a repeated hour needs
 * the fold "earlier" or "later" to pick one of its two instants. Any other fold gives null, and so
 * does a nonexistent or unresolvable local time, so the dependent results stay empty until the
 * user chooses.
 */
internal fun parseFTLInput(value: String, isLocalClock: Boolean, zoneId: String?, fold: String?): Instant? = when {
    !isLocalClock -> parseUTC(value)
    else -> when (val resolution = localResolution(value, zoneId)) {
        is FTLLocalResolution.Unique -> resolution.instant
        is FTLLocalResolution.Ambiguous -> when (fold) {
            "earlier" -> resolution.earlier
            "later" -> resolution.later
            else -> null
        }
        else -> null
    }
}

/**
 * Rewrites typed text from one clock to the other, always through the instant it stands for. For
 * example, in a zone two hours ahead of UTC, a UTC entry ending 10:00 becomes local text ending
 * 12:00.
 */
internal fun convertFTLClockText(
    value: String,
    fromLocalClock: Boolean,
    toLocalClock: Boolean,
    zoneId: String?,
    fold: String?,
): String {
    // Blank text is returned as it is, so an empty field is not turned into a conversion failure.
    if (value.isBlank()) return value
    // Text that cannot be resolved in the source clock comes back as an empty string, which clears
    // the field; an ambiguous local time without a fold is one such case.
    val instant = parseFTLInput(value, fromLocalClock, zoneId, fold) ?: return ""
    return if (!toLocalClock) {
        utcFormat.format(instant)
    } else {
        // Converting to local needs a zone identifier that ZoneId accepts. A null or invalid
        // identifier also gives an empty string.
        val z = zoneId ?: return ""
        val id = runCatching { ZoneId.of(z) }.getOrNull() ?: return ""
        // A formatter without a zone override is enough here, because the instant is already
        // placed in the target zone.
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(instant.atZone(id))
    }
}

/**
 * Finds the fold that leads back to this instant. The instant is written as local text in the zone
 * and resolved again. In a repeated hour the fold is "earlier" when the instant equals the first
 * candidate and "later" otherwise. Outside such an hour, or without a valid zone, it is empty, and
 * parseFTLInput needs no fold for a unique time.
 */
internal fun foldForFTLInstant(instant: Instant?, zone: String?): String {
    if (instant == null || zone == null) return ""
    val id = runCatching { ZoneId.of(zone) }.getOrNull() ?: return ""
    val text = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(instant.atZone(id))
    // Resolving the formatted text again is what shows whether this wall time occurs twice in the
    // zone.
    return when (val res = localResolution(text, zone)) {
        is FTLLocalResolution.Ambiguous -> if (instant == res.earlier) "earlier" else "later"
        else -> ""
    }
}

// Maps "yes"/"no" to a confirmed choice; anything else means no choice made yet.
private fun confirmedChoice(value: String?): Boolean? = when (value) {
    "yes" -> true
    "no" -> false
    else -> null
}

// Modes of the FTL tool with their titles, in menu order.
private val ftlModes = listOf(
    "basic" to R.string.ftl_basic,
    "planned" to R.string.ftl_planned_extension,
    "rest" to R.string.ftl_inflight_extension,
    "split" to R.string.ftl_split_duty,
    "discretion" to R.string.ftl_discretion,
    "cumulative" to R.string.ftl_cumulative,
)

// Cumulative totals (HHH:MM) run past 30:59, so hours take up to four digits.
private fun ftlHoursMinutes(value: String): Int? {
    // matchEntire needs the whole trimmed text to match: one to four hour digits, a colon and
    // exactly two minute digits, so "7:5" and "12345:00" give null. Example: "123:45" becomes 123
    // × 60 + 45 = 7425 minutes.
    val match = Regex("([0-9]{1,4}):([0-9]{2})").matchEntire(value.trim()) ?: return null
    val minutes = match.groupValues[2].toInt()
    // The regex lets minute digits run up to 99, so this range check is what rejects text such as
    // "10:75".
    return if (minutes in 0..59) match.groupValues[1].toInt() * 60 + minutes else null
}

// An instant as local clock text in the zone with the zone's name, or as UTC text when no zone is known.
private fun ftlInstantText(instant: Instant, zoneId: String?): String =
    zoneId?.let { zone -> CrewFTLClock.local(instant, zone)?.let { "${DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(it)} $zone" } }
        ?: "${utcFormat.format(instant)}Z"

/**
 * The FTL tool: a five-step form (mode, report, route and last on, rest, result). It emits into
 * the caller's scrolling Column and keeps its inputs across recreation; only the result step runs
 * the calculators.
 */
@Composable
internal fun CrewFTLContent(calendarEvents: List<CalendarEvent>, airports: Map<String, AirportIdentity>) {
    // The inputs of all five steps live here in saved state, each created by its named init
    // object. Values survive configuration changes and stay filled while the user moves between
    // steps or switches modes.
    val mode = rememberSaveable(init = ModeState)
    val currentStep = rememberSaveable(init = CurrentStepState)
    val helpTopic = rememberSaveable(init = HelpTopicState)
    // Decides whether typed times are read in UTC or in airport local clocks. It is read once
    // below as useLocal and governs how the report, last-on and release texts are parsed.
    val useLocalTimeInput = rememberSaveable(init = UseLocalTimeInput)
    val clockModeWarning = rememberSaveable(init = ClockModeWarningState)
    val showsRules = rememberSaveable(init = ShowsRulesState)
    val modeMenuOpen = rememberSaveable(init = ModeMenuOpenState)
    val reportText = rememberSaveable(init = ReportTextState)
    // reportFold, onFold and releaseFold hold the earlier/later answer for an ambiguous local time
    // of report, last on and release. parseFTLInput ignores them for UTC input and for unique
    // local times.
    val reportFold = rememberSaveable(init = ReportFoldState)
    val reportingAirportCode = rememberSaveable(init = ReportingAirportCodeState)
    val referenceAirportCode = rememberSaveable(init = ReferenceAirportCodeState)
    val referenceAirportConfirmed = rememberSaveable(init = ReferenceAirportConfirmedState)
    val reportingOpen = rememberSaveable(init = ReportingOpenState)
    // Holds an FTLAcclimatisation entry name as text. It is matched against the enum by name when
    // the basic input is built, so text that is no entry name gives a null state.
    val acclimatisation = rememberSaveable(init = AcclimatisationStateInit)
    val reportDelayState = rememberSaveable(init = ReportDelayState)
    val originalReportText = rememberSaveable(init = OriginalReportTextState)
    val firstNoticeText = rememberSaveable(init = FirstNoticeTextState)
    val secondNoticeState = rememberSaveable(init = SecondNoticeState)
    val firstDelayedReportText = rememberSaveable(init = FirstDelayedReportTextState)
    val secondNoticeText = rememberSaveable(init = SecondNoticeTextState)
    val suitableLocationState = rememberSaveable(init = SuitableLocationState)
    val preDuty = rememberSaveable(init = PreDutyState)
    val preDutyOpen = rememberSaveable(init = PreDutyOpenState)
    // A flat list of airport codes in departure/arrival pairs. The last entry is the final arrival
    // and the one before it the final departure.
    val routeCodes = rememberSaveable(init = RouteCodesState)
    val sectorsText = rememberSaveable(init = SectorsTextState)
    val routeOpen = rememberSaveable(init = RouteOpenState)
    val lastOnText = rememberSaveable(init = LastOnTextState)
    val onFold = rememberSaveable(init = OnFoldState)
    val onBasis = rememberSaveable(init = OnBasisState)
    val estimateOn = rememberSaveable(init = EstimateOnState)
    val estimatedOffText = rememberSaveable(init = EstimatedOffTextState)
    val estimatedBlockMinutes = rememberSaveable(init = EstimatedBlockMinutesState)
    val lastOnOpen = rememberSaveable(init = LastOnOpenState)
    // A non-empty roster source means values were filled in from the roster. Results then wait
    // until rosterValuesConfirmed is switched on.
    val rosterSource = rememberSaveable(init = RosterSourceState)
    val rosterValuesConfirmed = rememberSaveable(init = RosterValuesConfirmedState)
    val rosterMenuOpen = rememberSaveable(init = RosterMenuOpenState)
    val crewGroup = rememberSaveable(init = CrewGroupState)
    val pilotCountText = rememberSaveable(init = PilotCountTextState)
    val restFacility = rememberSaveable(init = RestFacilityState)
    val facilityApproved = rememberSaveable(init = FacilityApprovedState)
    val minimumCrewRestText = rememberSaveable(init = MinimumCrewRestTextState)
    val landingPilotRestText = rememberSaveable(init = LandingPilotRestTextState)
    val longestSectorText = rememberSaveable(init = LongestSectorTextState)
    val followingRestText = rememberSaveable(init = FollowingRestTextState)
    val cabinComplementApproved = rememberSaveable(init = CabinComplementApprovedState)
    val inflightCombination = rememberSaveable(init = InflightCombinationState)
    val operatorPlannedAndNotified = rememberSaveable(init = OperatorPlannedAndNotifiedState)
    val restAdjustmentConfirmed = rememberSaveable(init = RestAdjustmentConfirmedState)
    val previousExtensionsText = rememberSaveable(init = PreviousExtensionsTextState)
    val plannedCombination = rememberSaveable(init = PlannedCombinationState)
    val effectiveGroundRestText = rememberSaveable(init = EffectiveGroundRestTextState)
    val suitableHotelConfirmed = rememberSaveable(init = SuitableHotelConfirmedState)
    val groundRestOperatorCoordinated = rememberSaveable(init = GroundRestOperatorCoordinatedState)
    val noPrecedingReducedRest = rememberSaveable(init = NoPrecedingReducedRestState)
    val splitCombination = rememberSaveable(init = SplitCombinationState)
    val discretionCrewSize = rememberSaveable(init = DiscretionCrewSizeState)
    val discretionUnforeseen = rememberSaveable(init = DiscretionUnforeseenState)
    val discretionOutsideNoReserve = rememberSaveable(init = DiscretionOutsideNoReserveState)
    val discretionCrewConsulted = rememberSaveable(init = DiscretionCrewConsultedState)
    val discretionNoExclusions = rememberSaveable(init = DiscretionNoExclusionsState)
    // Yes/no questions such as fatigue, at-home or crossed-four are stored as text so that an
    // unanswered question can be told apart from no. confirmedChoice later maps them to true,
    // false or null.
    val discretionFatigue = rememberSaveable(init = DiscretionFatigueState)
    val discretionFollowingRestText = rememberSaveable(init = DiscretionFollowingRestTextState)
    val discretionRestReductionText = rememberSaveable(init = DiscretionRestReductionTextState)
    // Holds an FTLCumulativeWindow name, which valueOf turns back into the enum on the result
    // step.
    val cumulativeWindowName = rememberSaveable(init = CumulativeWindowNameState)
    val cumulativeTotalText = rememberSaveable(init = CumulativeTotalTextState)
    val cumulativeComplete = rememberSaveable(init = CumulativeCompleteState)
    val actualReportConfirmed = rememberSaveable(init = ActualReportConfirmedState)
    val actualReleaseText = rememberSaveable(init = ActualReleaseTextInit)
    val releaseFold = rememberSaveable(init = ReleaseFoldState)
    val restAirportCode = rememberSaveable(init = RestAirportCodeState)
    val restAirportConfirmed = rememberSaveable(init = RestAirportConfirmedState)
    val atHomeChoice = rememberSaveable(init = AtHomeChoiceState)
    val hotelTransferText = rememberSaveable(init = HotelTransferTextState)
    val crossedFourChoice = rememberSaveable(init = CrossedFourChoiceState)
    val maximumTimeDifferenceText = rememberSaveable(init = MaximumTimeDifferenceTextState)
    val elapsedSinceFirstReportText = rememberSaveable(init = ElapsedSinceFirstReportTextState)
    val precedingPlannedRestConfirmed = rememberSaveable(init = PrecedingPlannedRestConfirmedState)
    val recurrentRecoveryChoice = rememberSaveable(init = RecurrentRecoveryChoiceState)
    val alternatingRecoveryChoice = rememberSaveable(init = AlternatingRecoveryChoiceState)
    val lateEarlyChoice = rememberSaveable(init = LateEarlyChoiceState)
    val disruptiveRecoveryChoice = rememberSaveable(init = DisruptiveRecoveryChoiceState)
    val twoLocalDaysChoice = rememberSaveable(init = TwoLocalDaysChoice)
    val nextReportAirportCode = rememberSaveable(init = NextReportAirportCodeState)
    val nextReportAirportConfirmed = rememberSaveable(init = NextReportAirportConfirmedState)
    // Read only in planned mode, where "before_after" and "after" pick a rest strategy and any
    // other text gives none.
    val plannedRestChoice = rememberSaveable(init = PlannedRestChoiceState)

    // Airports are looked up by the upper-case IATA codes the setters store. The last route code
    // is the arrival of the last sector, where last on is read.
    val useLocal = useLocalTimeInput.value
    val reportingAirport = airports[reportingAirportCode.value]
    val referenceAirport = airports[referenceAirportCode.value]
    // For the codes A, B, B, C the last-on airport is C and the last-off airport is the
    // second-to-last entry, B. A one-entry list gives no off airport, because getOrNull(-1)
    // returns null.
    val lastOnAirport = routeCodes.value.lastOrNull()?.let { airports[it] }
    val lastOffAirport = routeCodes.value.getOrNull(routeCodes.value.size - 2)?.let { airports[it] }
    val restAirport = airports[restAirportCode.value]
    val nextReportAirport = airports[nextReportAirportCode.value]
    // Only flight events are offered from the roster. remember keyed on the event list filters and
    // re-sorts them only when a different list is passed in.
    val flights = remember(calendarEvents) {
        calendarEvents.filter { it.kind == CalendarEventKind.FLIGHT }
            .sortedWith(StartInstantThenComparator(StartDateComparator<CalendarEvent>()))
    }
    // These two modes have no step-4 form. The flag shortens navigation to the result step and
    // keeps the return-to-duty card hidden.
    val skipsRestStep = mode.value == "cumulative" || mode.value == "discretion"
    // The combination answer comes from the picker of the current mode. Basic, discretion and
    // cumulative fall back to the in-flight answer.
    val combination = when (mode.value) {
        "planned" -> plannedCombination.value
        "split" -> splitCombination.value
        else -> inflightCombination.value
    }
    // Set while the result step composes a calculator result, and read by the help dialog further
    // down in the same composition. It stays null on other steps and for discretion advice.
    var shownResult: FTLRuleResult? = null

    // Shows the current step out of five, counting from 1.
    Text(
        stringResource(R.string.ftl_step_progress, currentStep.value, 5),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // currentStep must stay between 1 and 5, because it indexes this five-entry list from zero.
    Text(
        stringResource(
            listOf(R.string.ftl_step_mode, R.string.ftl_step_report, R.string.ftl_step_route, R.string.ftl_step_rest, R.string.ftl_step_result)[currentStep.value - 1]
        ),
        style = MaterialTheme.typography.titleMedium,
    )

    // Inputs are read whatever step is shown, so stepping back and forth keeps them.
    val report = parseFTLInput(reportText.value, useLocal, reportingAirport?.timeZoneIdentifier, reportFold.value)
    // An estimated on time is the estimated off time plus the block time. The off time is read in
    // the last departure airport's zone without a fold. For example, off at 10:00 with 95 block
    // minutes gives 11:35. If either part fails to parse, lastOn is null.
    val lastOn = if (estimateOn.value) {
        parseFTLInput(estimatedOffText.value, useLocal, lastOffAirport?.timeZoneIdentifier, null)?.let { off ->
            CrewTimeInput.durationMinutes(estimatedBlockMinutes.value)?.let { off.plusSeconds(it * 60L) }
        }
    } else {
        parseFTLInput(lastOnText.value, useLocal, lastOnAirport?.timeZoneIdentifier, onFold.value)
    }
    // Sectors come from the typed count, not from the number of route pairs. Blank or non-numeric
    // text gives null.
    val sectors = sectorsText.value.trim().toIntOrNull()
    // Empty or unmatched acclimatisation text finds no entry and yields a null state for the
    // calculators.
    val state = com.welvinix.core.domain.tools.FTLAcclimatisation.entries.firstOrNull { it.name == acclimatisation.value }
    // The reference zone counts only once the user confirmed the reference airport.
    val basic = FTLBasicInput(
        report,
        lastOn,
        referenceAirport?.timeZoneIdentifier?.takeIf { referenceAirportConfirmed.value },
        sectors,
        state,
    )

    // Only the current step draws its form. The parsed values above are computed on every step, so
    // each step sees the same inputs.
    when (currentStep.value) {
        1 -> {
            Text(stringResource(R.string.ftl_input_heading), fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.ftl_input_hint), style = MaterialTheme.typography.bodySmall)
            Box {
                TextButton(onClick = { modeMenuOpen.value = true }) {
                    // The menu button shows the title of the current mode followed by a down
                    // arrow.
                    Text(stringResource(ftlModes.first { it.first == mode.value }.second) + " ▾")
                }
                DropdownMenu(expanded = modeMenuOpen.value, onDismissRequest = { modeMenuOpen.value = false }) {
                    ftlModes.forEach { (value, label) ->
                        DropdownMenuItem(
                            text = { Text(stringResource(label)) },
                            onClick = {
                                mode.value = value
                                modeMenuOpen.value = false
                            },
                        )
                    }
                }
            }
            // The two clock buttons receive the airports, the report, last-on and release texts
            // with their folds, and the warning flag. Their labels come from UtcLabel and
            // LocalTimeLabel, given the current clock choice.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(
                    onClick = LocalTimeToUtcConversion(
                        reportingAirport, lastOnAirport, restAirport, useLocalTimeInput, reportText, reportFold,
                        lastOnText, onFold, actualReleaseText, releaseFold, clockModeWarning,
                    )
                ) { UtcLabel(useLocalTimeInput) }
                TextButton(
                    onClick = UtcToLocalConversion(
                        reportingAirport, lastOnAirport, restAirport, useLocalTimeInput, reportText, lastOnText,
                        actualReleaseText, clockModeWarning, reportFold, onFold, releaseFold,
                    )
                ) { LocalTimeLabel(useLocalTimeInput) }
            }
            // This warning flag is only read here; it is written through the two clock actions
            // above.
            if (clockModeWarning.value) {
                Text(stringResource(R.string.ftl_clock_mode_warning), color = MaterialTheme.colorScheme.error)
            }
            // A roster flight is written as UTC text, so it is offered in UTC mode only.
            if (!useLocal && flights.isNotEmpty()) {
                Box {
                    TextButton(onClick = OpenRosterMenuAction(rosterMenuOpen)) { Text(stringResource(R.string.ftl_use_roster)) }
                    // The composable pieces are called through their own invoke: the Compose compiler gives
                    // classes that implement a composable function type no plain FunctionN bridge.
                    DropdownMenu(expanded = rosterMenuOpen.value, onDismissRequest = CloseRosterMenuAction(rosterMenuOpen)) {
                        // Everything the roster can fill is handed to the menu items, including
                        // the group-open flags, the delay fields, the roster source and its
                        // confirmation flag.
                        FlightMenuItems(
                            flights, reportText, lastOnText, reportingAirportCode, referenceAirportCode,
                            referenceAirportConfirmed, routeCodes, sectorsText, onBasis, estimateOn, estimatedOffText,
                            estimatedBlockMinutes, preDuty, reportingOpen, routeOpen, lastOnOpen, acclimatisation,
                            reportDelayState, originalReportText, firstNoticeText, secondNoticeState,
                            firstDelayedReportText, secondNoticeText, suitableLocationState, rosterSource,
                            rosterValuesConfirmed, rosterMenuOpen,
                        ).invoke(this)
                    }
                }
            }
            // Once roster values were filled in, their source is named and the user is asked to
            // confirm them. The result step refuses to calculate until that switch is on.
            if (rosterSource.value.isNotEmpty()) {
                Text(stringResource(R.string.ftl_roster_source, rosterSource.value))
                Text(stringResource(R.string.ftl_check_roster_inputs), style = MaterialTheme.typography.bodySmall)
                FTLConfirmation(R.string.ftl_confirm_roster, rosterValuesConfirmed.value, RosterValuesConfirmedChange(rosterValuesConfirmed))
            }
            // The first button toggles the in-app rules guide below. The second opens an external
            // page through the platform URI handler.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = { showsRules.value = !showsRules.value }) { Text(stringResource(R.string.ftl_rules)) }
                TextButton(onClick = OpenEasaRules(LocalUriHandler.current)) { Text(stringResource(R.string.ftl_easa_link)) }
            }
            if (showsRules.value) FTLRulesGuide()
        }

        2 -> {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The saved flag folds or opens the whole reporting group: report time, delay
                // details, reference airport and acclimatisation.
                TextButton(onClick = ToggleReportingOpen(reportingOpen)) { ReportingGroupLabel(reportingOpen) }
                FTLWhyButton(SetHelpTopicReporting(helpTopic))
            }
            if (reportingOpen.value) {
                Text(stringResource(R.string.ftl_report_was_delayed), fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // An empty string stands for no delay and "delayed" for a delayed report. Only
                    // "delayed" shows the extra fields below.
                    listOf("" to R.string.ftl_no_report_delay, "delayed" to R.string.ftl_report_delay).forEach { (value, label) ->
                        TextButton(onClick = SelectReportDelayAction(value, reportDelayState)) {
                            with(ReportDelayOptionLabel(value, label, reportDelayState)) { invoke() }
                        }
                    }
                }
                // The report updater receives the fold along with the text. The field label
                // follows the current delay answer.
                OutlinedTextField(
                    value = reportText.value,
                    onValueChange = ReportTextUpdater(reportText, reportFold),
                    label = { ReportTimeLabel(reportDelayState).invoke() },
                    supportingText = { Text(stringResource(R.string.ftl_datetime_format)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The zone line and the earlier/later choice appear only for local input, since a
                // UTC entry is never ambiguous.
                if (useLocal) {
                    FTLLocalChoice(
                        localResolution(reportText.value, reportingAirport?.timeZoneIdentifier),
                        reportFold.value,
                        reportingAirport?.timeZoneIdentifier,
                        ReportFoldSetter(reportFold),
                    )
                }
                FTLTextField(reportingAirportCode.value, R.string.ftl_reporting_airport, UpperCaseAirportCode(reportingAirportCode))
                FTLAirportLine(reportingAirportCode.value, reportingAirport)
                // The delay details are always read as UTC, whatever the clock choice, because the
                // result step parses them with parseUTC.
                if (reportDelayState.value == "delayed") {
                    Text(stringResource(R.string.ftl_report_delay_caution), style = MaterialTheme.typography.bodySmall)
                    FTLTextField(originalReportText.value, R.string.ftl_original_report_utc, OriginalReportTextUpdater(originalReportText))
                    FTLTextField(firstNoticeText.value, R.string.ftl_first_notice_utc, FirstNoticeTextUpdater(firstNoticeText))
                    Text(stringResource(R.string.ftl_second_notice_question), fontWeight = FontWeight.SemiBold)
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        listOf("no" to R.string.ftl_no, "yes" to R.string.ftl_yes).forEach { (value, label) ->
                            TextButton(onClick = SelectSecondNoticeAction(value, secondNoticeState)) {
                                with(SecondNoticeOptionLabel(value, label, secondNoticeState)) { invoke() }
                            }
                        }
                    }
                    // The second-notice times are asked only after a yes. The calculator is passed
                    // true unless the answer is exactly yes, so an unanswered question is treated
                    // like no.
                    if (secondNoticeState.value == "yes") {
                        FTLTextField(secondNoticeText.value, R.string.ftl_second_notice_time, SecondNoticeTextUpdater(secondNoticeText))
                        FTLTextField(firstDelayedReportText.value, R.string.ftl_first_delayed_report, FirstDelayedReportTextUpdater(firstDelayedReportText))
                    }
                    // The suitable-location answer goes through confirmedChoice, so an unanswered
                    // question reaches the calculator as null.
                    Text(stringResource(R.string.ftl_suitable_location_question), fontWeight = FontWeight.SemiBold)
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        listOf("no" to R.string.ftl_no, "yes" to R.string.ftl_yes).forEach { (value, label) ->
                            TextButton(onClick = SelectSuitableLocationAction(value, suitableLocationState)) {
                                with(SuitableLocationOptionLabel(value, label, suitableLocationState)) { invoke() }
                            }
                        }
                    }
                    Text(stringResource(R.string.ftl_delay_consequences), style = MaterialTheme.typography.bodySmall)
                }
                // The change handler also receives the confirmation flag. The reference zone is
                // used by the calculators only while that flag is on.
                FTLTextField(
                    referenceAirportCode.value,
                    R.string.ftl_reference_airport,
                    ReferenceAirportCodeChange(referenceAirportCode, referenceAirportConfirmed),
                )
                Text(stringResource(R.string.ftl_reference_airport_note), style = MaterialTheme.typography.bodySmall)
                FTLAirportLine(referenceAirportCode.value, referenceAirport)
                // The distinct-airport note appears only when both codes are filled in and differ.
                if (referenceAirportCode.value.isNotBlank() && reportingAirportCode.value.isNotBlank() && referenceAirportCode.value != reportingAirportCode.value) {
                    Text(stringResource(R.string.ftl_reporting_distinct), style = MaterialTheme.typography.bodySmall)
                }
                FTLConfirmation(
                    R.string.ftl_confirm_reference_airport,
                    referenceAirportConfirmed.value,
                    ReferenceAirportConfirmedChange(referenceAirport, referenceAirportConfirmed),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.ftl_acclimatisation), fontWeight = FontWeight.SemiBold)
                    FTLWhyButton(AcclimatisationHelpAction(helpTopic))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // B, D and X are stored as text and matched against the FTLAcclimatisation
                    // entry names when the basic input is built.
                    listOf("B", "D", "X").forEach { value ->
                        TextButton(onClick = SetAcclimatisationAction(value, acclimatisation)) { AcclimatisationOptionText(value, acclimatisation).invoke(this) }
                    }
                    // The unknown answer goes through AcclimatisationClear instead of storing a
                    // state letter.
                    TextButton(onClick = AcclimatisationClear(acclimatisation)) { Text(stringResource(R.string.ftl_answer_unknown)) }
                }
                Text(stringResource(R.string.ftl_state_declared), style = MaterialTheme.typography.bodySmall)
                if (acclimatisation.value == "X") Text(stringResource(R.string.ftl_unknown_state), style = MaterialTheme.typography.bodySmall)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = PreDutyGroupToggle(preDutyOpen)) { PreDutyGroupLabel(preDutyOpen).invoke(this) }
                FTLWhyButton(HelpPreDutyTopic(helpTopic))
            }
            if (preDutyOpen.value) {
                listOf(
                    "none" to R.string.ftl_preduty_none,
                    "reserve" to R.string.ftl_preduty_reserve,
                    "airport" to R.string.ftl_preduty_airport,
                    "other" to R.string.ftl_preduty_other,
                ).forEach { (value, label) ->
                    TextButton(onClick = PreDutyValueSelect(value, preDuty)) { PreDutyOptionText(value, label, preDuty).invoke(this) }
                }
            }
            // Any pre-duty answer other than "none" is flagged here even while the group is
            // folded. It also blocks every result except cumulative.
            if (preDuty.value != "none") {
                Text(stringResource(R.string.ftl_preduty_unsupported), color = MaterialTheme.colorScheme.error)
            }
        }

        3 -> {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = RouteGroupToggle(routeOpen)) { RouteGroupLabel(routeOpen).invoke(this) }
                FTLWhyButton(HelpRouteTopic(helpTopic))
            }
            if (routeOpen.value) {
                // The codes are stored as departure/arrival pairs, so sector n uses entries 2n and 2n + 1.
                for (index in 0 until routeCodes.value.size - 1 step 2) {
                    Text(stringResource(R.string.ftl_sector_number, index / 2 + 1), fontWeight = FontWeight.SemiBold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(
                            value = routeCodes.value[index],
                            onValueChange = RouteCodeChangeAt(routeCodes, index),
                            label = { Text(stringResource(R.string.ftl_departure)) },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                        OutlinedTextField(
                            value = routeCodes.value[index + 1],
                            onValueChange = RouteCodeChangeNext(routeCodes, index),
                            label = { Text(stringResource(R.string.ftl_arrival)) },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                TextButton(onClick = AddRouteCodes(routeCodes)) { Text(stringResource(R.string.ftl_add_sector)) }
                FTLTextField(sectorsText.value, R.string.ftl_sectors, SectorsTextChange(sectorsText))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The last-on group shows a down or right marker before its title, depending on
                // whether it is open.
                TextButton(onClick = { lastOnOpen.value = !lastOnOpen.value }) {
                    Text((if (lastOnOpen.value) "⌄ " else "› ") + stringResource(R.string.ftl_last_on_group))
                }
                FTLWhyButton { helpTopic.value = "lastOn" }
            }
            if (lastOnOpen.value) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The planned/actual choice is stored as text, and the same state is also
                    // passed to the roster menu items.
                    listOf("planned" to R.string.ftl_planned, "actual" to R.string.ftl_actual).forEach { (value, label) ->
                        TextButton(onClick = { onBasis.value = value }) {
                            Text((if (onBasis.value == value) "✓ " else "") + stringResource(label))
                        }
                    }
                }
                // With the estimate switched on, last on is derived from the off time plus the
                // block time instead of the typed last-on field.
                FTLConfirmation(R.string.ftl_estimate_on, estimateOn.value) { estimateOn.value = it }
                if (estimateOn.value) {
                    FTLTextField(estimatedOffText.value, R.string.ftl_estimated_off) { estimatedOffText.value = it }
                    FTLTextField(estimatedBlockMinutes.value, R.string.ftl_estimated_block) { estimatedBlockMinutes.value = it }
                    // Shows the derived on time in the last-on airport's zone only with local
                    // input; otherwise it is shown in UTC with a trailing Z.
                    lastOn?.let { Text(stringResource(R.string.ftl_estimated_on, ftlInstantText(it, lastOnAirport?.timeZoneIdentifier?.takeIf { useLocal }))) }
                } else {
                    // Editing the text clears its fold. An earlier/later answer belongs to the old
                    // text and could pick the wrong instant for the new one.
                    OutlinedTextField(
                        value = lastOnText.value,
                        onValueChange = {
                            lastOnText.value = it
                            onFold.value = ""
                        },
                        label = { Text(stringResource(R.string.ftl_last_on_time)) },
                        supportingText = { Text(stringResource(R.string.ftl_datetime_format)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    if (useLocal) {
                        FTLLocalChoice(
                            localResolution(lastOnText.value, lastOnAirport?.timeZoneIdentifier),
                            onFold.value,
                            lastOnAirport?.timeZoneIdentifier,
                        ) { onFold.value = it }
                    }
                }
                Text(stringResource(R.string.ftl_on_note), style = MaterialTheme.typography.bodySmall)
            }
        }

        4 -> {
            // Only planned, rest and split have their own step-4 form. Basic shows just the rest
            // card below.
            when (mode.value) {
                "planned" -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.ftl_planned_extension), fontWeight = FontWeight.SemiBold)
                        FTLWhyButton(SetHelpTopicPlanned(helpTopic))
                    }
                    Text(stringResource(R.string.ftl_extension_conditions), style = MaterialTheme.typography.bodySmall)
                    FTLConfirmation(R.string.ftl_operator_planned, operatorPlannedAndNotified.value, SetOperatorPlannedAndNotified(operatorPlannedAndNotified))
                    FTLConfirmation(R.string.ftl_extra_rest_confirmed, restAdjustmentConfirmed.value, SetRestAdjustmentConfirmed(restAdjustmentConfirmed))
                    FTLTextField(previousExtensionsText.value, R.string.ftl_previous_extensions, SetPreviousExtensionsText(previousExtensionsText))
                    // The choices leave out the current mode itself. When the calculator is
                    // called, any answer other than unknown or none counts as a combination.
                    FTLCombinationPicker(
                        plannedCombination.value,
                        listOf(
                            "unknown" to R.string.ftl_combination_unknown,
                            "none" to R.string.ftl_combination_none,
                            "rest" to R.string.ftl_inflight_extension,
                            "split" to R.string.ftl_split_duty,
                        ),
                        SetPlannedCombination(plannedCombination),
                    )
                }
                "rest" -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.ftl_inflight_extension), fontWeight = FontWeight.SemiBold)
                        FTLWhyButton(SetHelpTopicRest(helpTopic))
                    }
                    Text(stringResource(R.string.ftl_crew_kind), fontWeight = FontWeight.SemiBold)
                    // Crew kind is stored as "pilot" or "cabin". Pilot adds the pilot count,
                    // landing-pilot rest and longest-sector fields; cabin adds the complement
                    // approval.
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        listOf("pilot" to R.string.ftl_crew_pilot, "cabin" to R.string.ftl_crew_cabin).forEach { (value, label) ->
                            TextButton(onClick = SelectCrewGroupAction(value, crewGroup)) {
                                with(CrewGroupOptionLabel(value, label, crewGroup)) { invoke() }
                            }
                        }
                    }
                    if (crewGroup.value == "pilot") {
                        FTLTextField(pilotCountText.value, R.string.ftl_pilot_count, SetPilotCountText(pilotCountText))
                    }
                    Text(stringResource(R.string.ftl_facility_class), fontWeight = FontWeight.SemiBold)
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The facility is stored as its enum name and matched back by name when
                        // the in-flight input is built.
                        listOf(
                            FTLRestFacility.CLASS_1 to R.string.ftl_class_1,
                            FTLRestFacility.CLASS_2 to R.string.ftl_class_2,
                            FTLRestFacility.CLASS_3 to R.string.ftl_class_3,
                        ).forEach { (facility, label) ->
                            TextButton(onClick = SetRestFacilityOption(facility.name, restFacility)) {
                                RestFacilityOption(facility.name, label, restFacility)
                            }
                        }
                    }
                    FTLConfirmation(R.string.ftl_facility_approved, facilityApproved.value, SetFacilityApproved(facilityApproved))
                    FTLTextField(minimumCrewRestText.value, R.string.ftl_minimum_crew_rest, SetMinimumCrewRestText(minimumCrewRestText))
                    if (crewGroup.value == "pilot") {
                        FTLTextField(landingPilotRestText.value, R.string.ftl_landing_pilot_rest, SetLandingPilotRestText(landingPilotRestText))
                        FTLTextField(longestSectorText.value, R.string.ftl_longest_sector, SetLongestSectorText(longestSectorText))
                    } else {
                        FTLConfirmation(R.string.ftl_cabin_complement_approved, cabinComplementApproved.value, SetCabinComplementApproved(cabinComplementApproved))
                    }
                    FTLTextField(followingRestText.value, R.string.ftl_following_rest, SetFollowingRestText(followingRestText))
                    FTLCombinationPicker(
                        inflightCombination.value,
                        listOf(
                            "unknown" to R.string.ftl_combination_unknown,
                            "none" to R.string.ftl_combination_none,
                            "planned" to R.string.ftl_planned_extension,
                            "split" to R.string.ftl_split_duty,
                        ),
                        SetInflightCombination(inflightCombination),
                    )
                }
                "split" -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.ftl_split_duty), fontWeight = FontWeight.SemiBold)
                        FTLWhyButton(SetHelpTopicSplit(helpTopic))
                    }
                    Text(stringResource(R.string.ftl_split_conditions), style = MaterialTheme.typography.bodySmall)
                    FTLTextField(effectiveGroundRestText.value, R.string.ftl_effective_ground_rest, SetEffectiveGroundRestText(effectiveGroundRestText))
                    Text(stringResource(R.string.ftl_ground_rest_exclusions), style = MaterialTheme.typography.bodySmall)
                    FTLConfirmation(R.string.ftl_suitable_hotel, suitableHotelConfirmed.value, SetSuitableHotelConfirmed(suitableHotelConfirmed))
                    FTLConfirmation(R.string.ftl_ground_operator_coordinated, groundRestOperatorCoordinated.value, SetGroundRestOperatorCoordinated(groundRestOperatorCoordinated))
                    FTLConfirmation(R.string.ftl_no_reduced_rest, noPrecedingReducedRest.value, SetNoPrecedingReducedRest(noPrecedingReducedRest))
                    FTLCombinationPicker(
                        splitCombination.value,
                        listOf(
                            "unknown" to R.string.ftl_combination_unknown,
                            "none" to R.string.ftl_combination_none,
                            "planned" to R.string.ftl_planned_extension,
                            "rest" to R.string.ftl_inflight_extension,
                        ),
                        SetSplitCombination(splitCombination),
                    )
                }
            }
            // The card receives the rest-related state, the resolved rest and next-report
            // airports, the clock choice and the mode. It collects the inputs that the
            // return-to-duty calculation reads on step 5.
            Card(Modifier.fillMaxWidth()) {
                with(
                    FtlRestSectionContent(
                        actualReportConfirmed, actualReleaseText, releaseFold, restAirportCode, restAirportConfirmed,
                        restAirport, atHomeChoice, hotelTransferText, crossedFourChoice, maximumTimeDifferenceText,
                        elapsedSinceFirstReportText, precedingPlannedRestConfirmed, recurrentRecoveryChoice,
                        alternatingRecoveryChoice, lateEarlyChoice, disruptiveRecoveryChoice, twoLocalDaysChoice,
                        nextReportAirportCode, nextReportAirportConfirmed, nextReportAirport, useLocalTimeInput, mode,
                        plannedRestChoice,
                    )
                ) { invoke() }
            }
        }

        else -> {
            // Discretion and cumulative gather their inputs on the result step itself, because
            // navigation skips step 4 for them.
            if (mode.value == "discretion") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.ftl_discretion_conditions), fontWeight = FontWeight.SemiBold)
                    FTLWhyButton(SetHelpTopicDiscretion(helpTopic))
                }
                Text(stringResource(R.string.ftl_flight_crew_size), fontWeight = FontWeight.SemiBold)
                // Crew size is text so it can stay unanswered. The calculator gets true for
                // augmented, false for standard and null otherwise.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    listOf("standard" to R.string.ftl_standard_crew, "augmented" to R.string.ftl_augmented_crew).forEach { (value, label) ->
                        TextButton(onClick = SetDiscretionCrewSizeOption(value, discretionCrewSize)) {
                            with(DiscretionCrewSizeOption(value, label, discretionCrewSize)) { invoke() }
                        }
                    }
                }
                FTLConfirmation(R.string.ftl_unforeseen_after_report, discretionUnforeseen.value, SetDiscretionUnforeseen(discretionUnforeseen))
                FTLConfirmation(R.string.ftl_outside_base_no_reserve, discretionOutsideNoReserve.value, SetDiscretionOutsideNoReserve(discretionOutsideNoReserve))
                FTLConfirmation(R.string.ftl_crew_consulted, discretionCrewConsulted.value, SetDiscretionCrewConsulted(discretionCrewConsulted))
                FTLConfirmation(R.string.ftl_no_exclusions, discretionNoExclusions.value, SetDiscretionNoExclusions(discretionNoExclusions))
                Text(stringResource(R.string.ftl_exclusions_detail), style = MaterialTheme.typography.bodySmall)
                Text(stringResource(R.string.ftl_fatigue_question), fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    listOf("no" to R.string.ftl_no, "yes" to R.string.ftl_yes).forEach { (value, label) ->
                        TextButton(onClick = SetDiscretionFatigueOption(value, discretionFatigue)) {
                            with(DiscretionFatigueOption(value, label, discretionFatigue)) { invoke() }
                        }
                    }
                }
                // Both rest figures are read as whole numbers after trimming; any other text gives
                // null.
                FTLTextField(discretionFollowingRestText.value, R.string.ftl_proposed_following_rest, SetDiscretionFollowingRestText(discretionFollowingRestText))
                FTLTextField(discretionRestReductionText.value, R.string.ftl_rest_reduction, SetDiscretionRestReductionText(discretionRestReductionText))
            }
            if (mode.value == "cumulative") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.ftl_cumulative_period), fontWeight = FontWeight.SemiBold)
                    FTLWhyButton(SetHelpTopicCumulative(helpTopic))
                }
                // One button per cumulative window, in enum order; the chosen window name is
                // stored as text.
                FTLCumulativeWindow.entries.forEach { window ->
                    TextButton(onClick = SetCumulativeWindowOption(window, cumulativeWindowName)) {
                        with(CumulativeWindowOption(window, cumulativeWindowName)) { invoke() }
                    }
                }
                // The total is HHH:MM text converted by ftlHoursMinutes, so malformed text reaches
                // the calculator as null.
                FTLTextField(cumulativeTotalText.value, R.string.ftl_cumulative_total, SetCumulativeTotalText(cumulativeTotalText))
                FTLConfirmation(R.string.ftl_cumulative_complete, cumulativeComplete.value, SetCumulativeComplete(cumulativeComplete))
                Text(stringResource(R.string.ftl_cumulative_caution), style = MaterialTheme.typography.bodySmall)
            }

            // Results wait for confirmed roster values and cover duties without a preceding
            // standby; a delayed report is evaluated for the basic limit only.
            val delayed = reportDelayState.value == "delayed" && mode.value != "cumulative"
            // The checks run in this order and the first blocking reason wins: unconfirmed roster
            // values, then an unsupported pre-duty, then a delayed report outside basic mode.
            // Example: a delayed report in planned mode shows the not-evaluated text and runs no
            // calculator.
            when {
                rosterSource.value.isNotEmpty() && !rosterValuesConfirmed.value ->
                    Text(stringResource(R.string.ftl_confirm_roster_first), color = MaterialTheme.colorScheme.error)
                preDuty.value != "none" && mode.value != "cumulative" ->
                    Text(stringResource(R.string.ftl_preduty_unsupported), color = MaterialTheme.colorScheme.error)
                delayed && mode.value != "basic" ->
                    Text(stringResource(R.string.ftl_report_delay_not_evaluated), color = MaterialTheme.colorScheme.error)
                // Discretion returns advice rather than an FTLRuleResult, so it has its own card
                // and leaves shownResult null.
                mode.value == "discretion" -> {
                    val advice = CrewFTLCommanderDiscretion.assess(
                        FTLDiscretionInput(
                            basic,
                            when (discretionCrewSize.value) { "augmented" -> true; "standard" -> false; else -> null },
                            discretionUnforeseen.value,
                            discretionOutsideNoReserve.value,
                            discretionCrewConsulted.value,
                            discretionNoExclusions.value,
                            confirmedChoice(discretionFatigue.value),
                            discretionFollowingRestText.value.trim().toIntOrNull(),
                            discretionRestReductionText.value.trim().toIntOrNull(),
                        )
                    )
                    FTLDiscretionCard(advice) { helpTopic.value = "result" }
                }
                else -> {
                    // Cumulative is tested first. The delayed branch is reached only in basic
                    // mode, because discretion and the other delayed modes were handled above.
                    val result = when {
                        mode.value == "cumulative" -> CrewFTLCumulative.evaluate(
                            ftlHoursMinutes(cumulativeTotalText.value),
                            FTLCumulativeWindow.valueOf(cumulativeWindowName.value),
                            cumulativeComplete.value,
                        )
                        // Original report, first notice and the second-notice times are parsed as
                        // UTC text, while the report itself follows the chosen clock.
                        delayed -> CrewFTLDelayedReport.evaluate(
                            FTLDelayedReportInput(
                                parseUTC(originalReportText.value),
                                report,
                                parseUTC(firstNoticeText.value),
                                lastOn,
                                basic.referenceTimeZoneIdentifier,
                                sectors,
                                state,
                                secondNoticeState.value != "yes",
                                confirmedChoice(suitableLocationState.value),
                                parseUTC(firstDelayedReportText.value),
                                parseUTC(secondNoticeText.value),
                            )
                        )
                        // The combination maps unknown to null, none to false and any other answer
                        // to true.
                        mode.value == "planned" -> CrewFTLPlannedExtension.evaluate(
                            FTLPlannedExtensionInput(
                                basic,
                                operatorPlannedAndNotified.value,
                                restAdjustmentConfirmed.value,
                                previousExtensionsText.value.trim().toIntOrNull(),
                                when (combination) { "unknown" -> null; "none" -> false; else -> true },
                            )
                        )
                        // The in-flight rest calculator has no combination input, so an unanswered
                        // or combined extension is settled here.
                        mode.value == "rest" && combination != "none" -> FTLRuleResult(
                            if (combination == "unknown") FTLRuleStatus.MISSING_DATA else FTLRuleStatus.NOT_EVALUATED,
                            missingFields = listOf("incompatibleCombination"),
                            reference = CrewFTLInflightRest.REFERENCE,
                        )
                        // Unlike the other calculators, in-flight rest takes report, last on and
                        // sectors directly rather than the basic input, so neither the reference
                        // zone nor the acclimatisation state reaches it.
                        mode.value == "rest" -> CrewFTLInflightRest.evaluate(
                            FTLInflightRestInput(
                                report,
                                lastOn,
                                sectors,
                                when (crewGroup.value) { "pilot" -> FTLCrewKind.PILOT; "cabin" -> FTLCrewKind.CABIN_CREW; else -> null },
                                pilotCountText.value.trim().toIntOrNull(),
                                FTLRestFacility.entries.firstOrNull { it.name == restFacility.value },
                                facilityApproved.value,
                                minimumCrewRestText.value.trim().toIntOrNull(),
                                landingPilotRestText.value.trim().toIntOrNull(),
                                longestSectorText.value.trim().toIntOrNull(),
                                followingRestText.value.trim().toIntOrNull(),
                                cabinComplementApproved.value,
                            )
                        )
                        // The switch asks whether reduced rest was absent, so it is inverted
                        // before it is passed to the split-duty input.
                        mode.value == "split" -> CrewFTLSplitDuty.evaluate(
                            FTLSplitDutyInput(
                                basic,
                                effectiveGroundRestText.value.trim().toIntOrNull(),
                                suitableHotelConfirmed.value,
                                groundRestOperatorCoordinated.value,
                                !noPrecedingReducedRest.value,
                                when (combination) { "unknown" -> null; "none" -> false; else -> true },
                            )
                        )
                        else -> CrewFTLBasicFDP.evaluate(basic)
                    }
                    // The within, exceeds and values strings follow the same branch order as the
                    // choice of calculator above.
                    val texts = when {
                        mode.value == "cumulative" -> Triple(R.string.ftl_within_cumulative, R.string.ftl_exceeds_cumulative, R.string.ftl_values_cumulative)
                        delayed -> Triple(R.string.ftl_within_delayed, R.string.ftl_exceeds_delayed, R.string.ftl_values_delayed)
                        mode.value == "planned" -> Triple(R.string.ftl_within_planned, R.string.ftl_exceeds_planned, R.string.ftl_values_planned)
                        mode.value == "rest" -> Triple(R.string.ftl_rest_declared_conditions, R.string.ftl_exceeds_rest, R.string.ftl_values_rest)
                        mode.value == "split" -> Triple(R.string.ftl_declared_conditions, R.string.ftl_exceeds_split, R.string.ftl_values_split)
                        else -> Triple(R.string.ftl_within_basic, R.string.ftl_exceeds_basic, R.string.ftl_values)
                    }
                    // The latest on-block time within the limit, read from the report.
                    val latestOn = report?.takeIf { mode.value != "cumulative" }?.let { start ->
                        result.limitMinutes?.let { ftlInstantText(start.plusSeconds(it * 60L), lastOnAirport?.timeZoneIdentifier?.takeIf { useLocal }) }
                    }
                    FTLResultCard(result, texts, crewGroup.value, latestOn, OpenResultHelp(helpTopic))
                    // Recorded for the help dialog that is composed after this card.
                    shownResult = result
                }
            }
            // The card appears once the user confirmed the actual report or typed a release time.
            // It never appears in cumulative or discretion mode.
            if (!skipsRestStep && (actualReportConfirmed.value || actualReleaseText.value.isNotBlank())) {
                FTLReturnToDutyCard(
                    when {
                        !actualReportConfirmed.value -> R.string.ftl_need_actual_report
                        actualReleaseText.value.isBlank() -> R.string.ftl_need_release
                        else -> null
                    },
                    CrewFTLReturnToDuty.evaluate(
                        FTLReturnToDutyInput(
                            report.takeIf { actualReportConfirmed.value },
                            parseFTLInput(actualReleaseText.value, useLocal, restAirport?.timeZoneIdentifier, releaseFold.value),
                            restAirport?.timeZoneIdentifier?.takeIf { restAirportConfirmed.value },
                            confirmedChoice(atHomeChoice.value),
                            hotelTransferText.value.trim().toIntOrNull(),
                            mode.value == "rest",
                            confirmedChoice(crossedFourChoice.value),
                            maximumTimeDifferenceText.value.trim().toIntOrNull(),
                            elapsedSinceFirstReportText.value.trim().toIntOrNull(),
                            confirmedChoice(recurrentRecoveryChoice.value),
                            confirmedChoice(alternatingRecoveryChoice.value),
                            when {
                                mode.value != "planned" -> FTLPlannedRestStrategy.NOT_APPLICABLE
                                plannedRestChoice.value == "before_after" -> FTLPlannedRestStrategy.TWO_HOURS_BEFORE_AND_AFTER
                                plannedRestChoice.value == "after" -> FTLPlannedRestStrategy.FOUR_HOURS_AFTER
                                else -> null
                            },
                            precedingPlannedRestConfirmed.value,
                            confirmedChoice(lateEarlyChoice.value),
                            confirmedChoice(disruptiveRecoveryChoice.value),
                            confirmedChoice(twoLocalDaysChoice.value),
                        )
                    ),
                    nextReportAirport?.timeZoneIdentifier?.takeIf { nextReportAirportConfirmed.value },
                )
            }
        }
    }
    // The dialog shows while a topic is set; the result topic explains the result shown above.
    if (helpTopic.value.isNotEmpty()) {
        // Dismissing clears the topic, which removes the dialog on the next composition.
        FTLHelpDialog(helpTopic.value, mode.value, combination, shownResult) { helpTopic.value = "" }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (currentStep.value > 1) {
            // The back action receives the mode as well as the step.
            TextButton(onClick = BackStepAction(currentStep, mode)) { Text(stringResource(R.string.ftl_step_back)) }
        }
        if (currentStep.value < 5) {
            // Cumulative and discretion have no rest step, so they go from 3 straight to the result.
            val last = currentStep.value == 4 || (currentStep.value == 3 && skipsRestStep)
            // On the last input step the button reads calculate and jumps straight to step 5.
            Button(onClick = { currentStep.value = if (last) 5 else currentStep.value + 1 }) {
                Text(stringResource(if (last) R.string.ftl_calculate else R.string.ftl_step_next))
            }
        }
    }
    // The disclaimer closes every step.
    Text(stringResource(R.string.ftl_disclaimer), style = MaterialTheme.typography.bodySmall)
}

/**
 * A single-line, full-width text field. Every edit goes straight to onChange without trimming or
 * checks.
 */
@Composable
private fun FTLTextField(value: String, label: Int, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(stringResource(label)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

// The airport found for a typed code with its zone, or the unknown-airport text.
@Composable
private fun FTLAirportLine(code: String, airport: AirportIdentity?) {
    // Nothing is shown until a code is typed. A code missing from the map shows the
    // unknown-airport text, and an airport without a zone shows a dash.
    if (code.isBlank()) return
    Text(
        airport?.let { "${it.label} · ${it.timeZoneIdentifier ?: "—"}" } ?: stringResource(R.string.ftl_airport_unknown),
        style = MaterialTheme.typography.bodySmall,
    )
}

// Why a result was not evaluated, from the calculators' field keys.
private fun ftlReasonText(field: String, crewGroup: String): Int? = when (field) {
    "incompatibleCombination" -> R.string.ftl_combination_not_allowed
    "plannedExtensionConditions" -> R.string.ftl_planned_conditions_failed
    "woclSectorCap" -> R.string.ftl_wocl_sector_cap
    "plannedTableNotApplicable" -> R.string.ftl_planned_table_unavailable
    "splitDutyConditions" -> R.string.ftl_split_conditions_failed
    "facilityNotApproved" -> R.string.ftl_facility_not_approved
    "followingRestTooShort" -> R.string.ftl_following_rest_short
    "crewRestOrComplement" -> if (crewGroup == "pilot") R.string.ftl_pilot_conditions_failed else R.string.ftl_cabin_conditions_failed
    "operatorProcedureUnverified" -> R.string.ftl_operator_procedure_unverified
    "delayedNoticeConditions" -> R.string.ftl_delayed_notice_conditions
    "delayedReportTiming" -> R.string.ftl_delayed_timing_invalid
    "delayedReportComplexCase" -> R.string.ftl_delayed_complex_case
    "validChronologyAndSectors" -> R.string.ftl_invalid_inputs
    else -> null
}

/**
 * texts holds the within, exceeds and values strings of the mode. A NOT_EVALUATED result that
 * still carries figures (a delayed report) shows them as numerical only.
 */
@Composable
private fun FTLResultCard(
    result: FTLRuleResult,
    texts: Triple<Int, Int, Int>,
    crewGroup: String,
    latestOn: String?,
    onWhy: () -> Unit,
) {
    val (within, exceeds, values) = texts
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.ftl_result), style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                FTLWhyButton(onWhy)
            }
            // Both figures are printed through formatDuration, which reads them as minutes.
            val observed = result.observedMinutes
            val limit = result.limitMinutes
            when (result.status) {
                FTLRuleStatus.WITHIN_CALCULATED_LIMIT -> Text(stringResource(within), fontWeight = FontWeight.Bold)
                FTLRuleStatus.EXCEEDS_CALCULATED_LIMIT ->
                    Text(stringResource(exceeds), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.error)
                FTLRuleStatus.MISSING_DATA -> Text(stringResource(R.string.ftl_missing_data), fontWeight = FontWeight.Bold)
                FTLRuleStatus.NOT_EVALUATED -> {
                    // A not-evaluated result that still carries both figures gets a numerical
                    // verdict: within when observed is at most the limit, otherwise exceeds.
                    if (observed != null && limit != null) {
                        Text(
                            stringResource(if (observed <= limit) R.string.ftl_numerical_within_delayed else R.string.ftl_numerical_exceeds_delayed),
                            fontWeight = FontWeight.Bold,
                        )
                    } else {
                        Text(stringResource(R.string.ftl_not_evaluated), fontWeight = FontWeight.Bold)
                    }
                    // Keys without a text are dropped. If none is left, a generic
                    // scenario-unavailable line is shown instead.
                    val reasons = result.missingFields.mapNotNull { ftlReasonText(it, crewGroup) }
                    if (reasons.isEmpty()) Text(stringResource(R.string.ftl_scenario_unavailable))
                    reasons.forEach { Text(stringResource(it)) }
                }
            }
            // The figures appear whenever both are present, whatever the status.
            if (observed != null && limit != null) {
                Text(stringResource(values, formatDuration(observed), formatDuration(limit.toLong())))
                // Example: a limit of 780 with 720 observed gives a margin of 60, shown as 01:00.
                // With 800 observed the margin is −20, and abs shows it as an excess of 00:20.
                val margin = limit - observed
                // A not-evaluated result uses the numerical wording for its margin or excess.
                val evaluated = result.status != FTLRuleStatus.NOT_EVALUATED
                Text(
                    stringResource(
                        when {
                            margin >= 0 && evaluated -> R.string.ftl_margin
                            margin >= 0 -> R.string.ftl_numerical_margin
                            evaluated -> R.string.ftl_excess
                            else -> R.string.ftl_numerical_excess
                        },
                        formatDuration(abs(margin)),
                    )
                )
                latestOn?.let { Text(stringResource(R.string.ftl_latest_on_limit, it)) }
            }
            // The calculator's reference text is always shown at the bottom of the card.
            Text(result.reference, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun FTLDiscretionCard(advice: FTLDiscretionAdvice, onWhy: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.ftl_result), style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                FTLWhyButton(onWhy)
            }
            // The when covers all four statuses, so any new status needs its own text here.
            Text(
                stringResource(
                    when (advice.status) {
                        FTLDiscretionStatus.INCOMPLETE -> R.string.ftl_discretion_incomplete
                        FTLDiscretionStatus.NOT_NEEDED -> R.string.ftl_discretion_not_needed
                        FTLDiscretionStatus.NOT_APPLICABLE -> R.string.ftl_discretion_not_applicable
                        FTLDiscretionStatus.COMMANDER_ASSESSMENT_ONLY -> R.string.ftl_discretion_commander_only
                    }
                ),
                fontWeight = FontWeight.Bold,
            )
            if (advice.status == FTLDiscretionStatus.INCOMPLETE) {
                Text(stringResource(R.string.ftl_discretion_incomplete_hint))
            }
            val observed = advice.observedFDPMinutes
            val limit = advice.basicLimitMinutes
            val ceiling = advice.discretionCeilingMinutes
            // Values and the discretion ceiling appear only when all three figures are present.
            if (observed != null && limit != null && ceiling != null) {
                Text(stringResource(R.string.ftl_values, formatDuration(observed), formatDuration(limit.toLong())))
                Text(stringResource(R.string.ftl_discretion_limits, formatDuration(ceiling.toLong())))
            }
            // What discretion asks for if the commander uses it.
            if (advice.status == FTLDiscretionStatus.COMMANDER_ASSESSMENT_ONLY) {
                if (advice.reportToOperationsIfUsed) Text(stringResource(R.string.ftl_report_operations))
                if (advice.operatorCopyToAuthorityIfUsed) Text(stringResource(R.string.ftl_report_authority))
            }
            // The safety-report line appears for any status as soon as the advice asks for it.
            if (advice.safetyReportForFatigue) {
                Text(stringResource(R.string.ftl_safety_report), color = MaterialTheme.colorScheme.error)
            }
            Text(stringResource(R.string.ftl_discretion_advisory), style = MaterialTheme.typography.bodySmall)
            Text(CrewFTLCommanderDiscretion.REFERENCE, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * need is the input still asked for before a rest figure means anything; nextZone is the confirmed
 * next-report airport's zone, in which the earliest report is shown.
 */
@Composable
private fun FTLReturnToDutyCard(need: Int?, result: FTLReturnToDutyResult, nextZone: String?) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.ftl_optional_rest), style = MaterialTheme.typography.titleMedium)
            // A missing input named by the caller takes precedence over the calculator status.
            // After that come missing data, not evaluated, and finally the earliest next report.
            when {
                need != null -> Text(stringResource(need), color = MaterialTheme.colorScheme.error)
                result.status == FTLReturnStatus.MISSING_DATA -> {
                    Text(stringResource(R.string.ftl_rest_incomplete), fontWeight = FontWeight.Bold)
                }
                result.status == FTLReturnStatus.NOT_EVALUATED -> Text(stringResource(R.string.ftl_rest_not_evaluated), fontWeight = FontWeight.Bold)
                else -> result.earliestReportUTC?.let {
                    Text(stringResource(R.string.ftl_earliest_next_report, ftlInstantText(it, nextZone)), fontWeight = FontWeight.Bold)
                    // Without a confirmed next-report zone the time is in UTC, so the user is
                    // prompted for that airport.
                    if (nextZone == null) Text(stringResource(R.string.ftl_need_next_airport), style = MaterialTheme.typography.bodySmall)
                }
            }
            // Rest minutes and local nights stay hidden while an input is missing. Local nights
            // show only when the count is above zero.
            if (need == null) {
                result.minimumRestMinutes?.let { Text(stringResource(R.string.ftl_minimum_rest_minutes, formatDuration(it.toLong()))) }
                result.requiredLocalNights?.takeIf { it > 0 }?.let { Text(stringResource(R.string.ftl_local_nights, it)) }
            }
            Text(result.reference, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

// Small "?" button that opens the explanation for an FTL section.
@Composable
private fun FTLWhyButton(onClick: () -> Unit) {
    // The question mark is drawn at 10 sp in the muted colour so that it sits quietly beside a
    // heading.
    androidx.compose.material3.TextButton(onClick = onClick) { Text("?", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
}

// Lets the user pick one FTL combination from a list of choices.

@Composable
private fun FTLCombinationPicker(
    selected: String,
    choices: List<Pair<String, Int>>,
    onChange: (String) -> Unit,
) {
    Text(
        text = stringResource(R.string.ftl_combination_question),
        fontWeight = FontWeight.SemiBold,
    )
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each choice is a button that passes its code back, and the selected choice is marked
        // with a check.
        choices.forEach { (code, labelRes) ->
            TextButton(onClick = { onChange(code) }) {
                val prefix = if (selected == code) "\u2713 " else ""
                Text(text = prefix + stringResource(labelRes))
            }
        }
    }
}

// The FTL help dialog picks the explanation texts for a rule topic, mode and
// result and shows them in an alert dialog with its action and reference.

@Composable
private fun FTLHelpDialog(
    topic: String,
    mode: String,
    combination: String,
    result: FTLRuleResult?,
    onDismiss: () -> Unit
) {
    // The URI handler is a composition local, so it is read here during composition and used later
    // inside the click lambda.
    val uriHandler = LocalUriHandler.current
    // Each entry holds title, reason, action (string resource ids) and the rule reference text.
    val content = when (topic) {
        "acclimatisation" -> listOf(R.string.ftl_acclimatisation, R.string.ftl_help_acclimatisation, R.string.ftl_help_acclimatisation_action, "ORO.FTL.105(1)–(2) · MO-A 7.1.3")
        "route" -> listOf(R.string.ftl_route_group, R.string.ftl_help_route, R.string.ftl_help_route_action, "ORO.FTL.205(b) · MO-A 7.1.7.1.4")
        "cumulative" -> listOf(R.string.ftl_cumulative, R.string.ftl_help_cumulative, R.string.ftl_help_cumulative_action, "ORO.FTL.210 · MO-A 7.1.5–7.1.6")
        "planned" -> listOf(R.string.ftl_planned_extension, R.string.ftl_note_planned, R.string.ftl_help_planned_action, "ORO.FTL.205(d)(1)–(4) · MO-A 7.1.7.1.7")
        "rest" -> listOf(R.string.ftl_inflight_extension, R.string.ftl_help_inflight, R.string.ftl_help_inflight_action, "ORO.FTL.205(e) · CS FTL.1.220(f) · MO-A 7.1.7.1.8")
        "split" -> listOf(R.string.ftl_split_duty, R.string.ftl_help_split, R.string.ftl_help_split_action, "CS FTL.1.220(f) · ORO.FTL.205(d)(4)")
        "discretion" -> listOf(R.string.ftl_discretion, R.string.ftl_note_discretion, R.string.ftl_help_discretion_action, "ORO.FTL.205(f) · MO-A 7.1.7.1.9")
        "reporting" -> listOf(R.string.ftl_reporting_group, R.string.ftl_help_reporting, R.string.ftl_help_reporting_action, "ORO.FTL.105(12) · MO-A 7.1.7.1.10")
        "lastOn" -> listOf(R.string.ftl_last_on_group, R.string.ftl_help_last_on, R.string.ftl_help_last_on_action, "ORO.FTL.105(10)–(13)")
        "preDuty" -> listOf(R.string.ftl_preduty_group, R.string.ftl_note_rest, R.string.ftl_help_preduty_action, "ORO.FTL.225–230 · MO-A 7.1.8–7.1.10")
        else -> listOf(
            R.string.ftl_result,
            when {
                // For the result topic, discretion wins first, then the first matching
                // not-evaluated key, then the status. A null result falls through to the
                // unavailable text.
                mode == "discretion" -> R.string.ftl_note_discretion
                result?.missingFields?.contains("incompatibleCombination") == true -> R.string.ftl_help_result_incompatible
                result?.missingFields?.contains("plannedExtensionConditions") == true -> R.string.ftl_planned_conditions_failed
                result?.missingFields?.contains("woclSectorCap") == true -> R.string.ftl_wocl_sector_cap
                result?.missingFields?.contains("plannedTableNotApplicable") == true -> R.string.ftl_planned_table_unavailable
                result?.missingFields?.contains("splitDutyConditions") == true -> R.string.ftl_split_conditions_failed
                result?.status == FTLRuleStatus.MISSING_DATA -> R.string.ftl_help_result_missing
                result?.status == FTLRuleStatus.EXCEEDS_CALCULATED_LIMIT -> R.string.ftl_help_result_exceeds
                result?.status == FTLRuleStatus.WITHIN_CALCULATED_LIMIT -> R.string.ftl_help_result_within
                else -> R.string.ftl_help_result_unavailable
            },
            R.string.ftl_help_result_action,
            when (mode) {
                "rest" -> "MO-A 7.1.7.1.8 · pp. 7-26–7-27 · R09 RT25"
                "planned" -> "MO-A 7.1.7.1.7 · pp. 7-24–7-25 · R08 RT07"
                "split" -> "MO-A 7.1.7.1.11 · p. 7-30 · R08 RT07"
                "discretion" -> "MO-A 7.1.7.1.9 · pp. 7-27–7-29 · R09 RT25 / R08 RT07"
                "cumulative" -> result?.reference ?: CrewFTLCumulative.reference(FTLCumulativeWindow.FLIGHT_28_DAYS)
                else -> "MO-A 7.1.7.1.5 · p. 7-22 · R08 RT07"
            }
        )
    }
    // The list is destructured by position, so each entry must keep the order title, reason,
    // action, reference; the casts below rely on that order.
    val (title, reason, action, reference) = content
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text(stringResource(title as Int)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.ftl_help_reason), fontWeight = FontWeight.SemiBold)
                Text(stringResource(reason as Int))
                // The pair line names the current mode and the chosen combination, and any value
                // other than planned or rest names split duty. Example: planned mode with
                // combination rest names planned extension and in-flight extension.
                if (topic == "result" && result?.missingFields?.contains("incompatibleCombination") == true) {
                    val first = when (mode) {
                        "planned" -> R.string.ftl_planned_extension
                        "rest" -> R.string.ftl_inflight_extension
                        else -> R.string.ftl_split_duty
                    }
                    val second = when (combination) {
                        "planned" -> R.string.ftl_planned_extension
                        "rest" -> R.string.ftl_inflight_extension
                        else -> R.string.ftl_split_duty
                    }
                    Text(stringResource(R.string.ftl_help_result_pair, stringResource(first), stringResource(second)))
                }
                Text(stringResource(R.string.ftl_help_action), fontWeight = FontWeight.SemiBold)
                Text(stringResource(action as Int))
                Text(stringResource(R.string.ftl_help_rule), fontWeight = FontWeight.SemiBold)
                Text(reference as String)
                // Opens a fixed external page through the platform URI handler.
                TextButton(onClick = { uriHandler.openUri("https://www.easa.europa.eu/air-operations") }) { Text("EASA air operations reference") }
                Text(stringResource(R.string.ftl_help_caution), style = MaterialTheme.typography.bodySmall)
            }
        }
    )
}

/**
 * The when is exhaustive over the seven windows, so a new FTLCumulativeWindow entry must be added
 * here or this stops compiling.
 */
internal fun cumulativeWindowLabel(window: FTLCumulativeWindow): Int = when (window) {
    FTLCumulativeWindow.FLIGHT_28_DAYS -> R.string.ftl_flight_28_days
    FTLCumulativeWindow.FLIGHT_ANNUAL -> R.string.ftl_flight_annual
    FTLCumulativeWindow.FLIGHT_12_MONTHS -> R.string.ftl_flight_12_months
    FTLCumulativeWindow.DUTY_7_DAYS -> R.string.ftl_duty_7_days
    FTLCumulativeWindow.DUTY_14_DAYS -> R.string.ftl_duty_14_days
    FTLCumulativeWindow.DUTY_28_DAYS -> R.string.ftl_duty_28_days
    FTLCumulativeWindow.DUTY_ANNUAL -> R.string.ftl_duty_annual
}

/**
 * Hours are not wrapped at 24: 125 minutes give "02:05" and 1500 minutes give "25:00".
 */
private fun formatDuration(minutes: Long): String =
    "%02d:%02d".format(minutes / 60, minutes % 60)

/**
 * A label that takes the free width beside a switch; onChange receives the new switch state.
 */
@Composable
internal fun FTLConfirmation(label: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(stringResource(label), modifier = Modifier.weight(1f))
        Switch(checked, onChange)
    }
}

/**
 * Three buttons store "unknown", "no" or "yes". confirmedChoice treats "unknown", like any other
 * text, as no choice made.
 */
@Composable
internal fun FTLTriState(label: Int, selected: String, onChange: (String) -> Unit) {
    Text(stringResource(label), fontWeight = FontWeight.SemiBold)
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        listOf("unknown" to R.string.ftl_answer_unknown, "no" to R.string.ftl_answer_no, "yes" to R.string.ftl_answer_yes)
            .forEach { (value, title) ->
                TextButton(onClick = { onChange(value) }) {
                    Text((if (selected == value) "✓ " else "") + stringResource(title))
                }
            }
    }
}

// Shows the zone used for a local time; if that time does not exist, a warning,
// and if it is ambiguous, buttons to pick the earlier or later UTC instant.
@Composable
internal fun FTLLocalChoice(
    resolution: FTLLocalResolution?,
    selectedFold: String,
    zone: String?,
    onFoldChange: (String) -> Unit,
) {
    // Without a zone no local time can be resolved, so only an error is shown and nothing else is
    // drawn.
    if (zone.isNullOrBlank()) {
        Text(
            stringResource(R.string.ftl_local_needs_airport),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
        return
    }
    Text(
        zone,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // A nonexistent time shows a warning. An ambiguous time shows both UTC candidates, with a
    // check on the chosen fold. A unique or null resolution adds nothing below the zone line.
    when (resolution) {
        FTLLocalResolution.Nonexistent -> {
            Text(
                stringResource(R.string.ftl_local_nonexistent),
                color = MaterialTheme.colorScheme.error,
            )
        }
        is FTLLocalResolution.Ambiguous -> {
            Text(
                stringResource(R.string.ftl_local_ambiguous),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            TextButton(onClick = { onFoldChange("earlier") }) {
                val mark = if (selectedFold == "earlier") "✓ " else ""
                Text(mark + stringResource(R.string.ftl_local_first, utcFormat.format(resolution.earlier)))
            }
            TextButton(onClick = { onFoldChange("later") }) {
                val mark = if (selectedFold == "later") "✓ " else ""
                Text(mark + stringResource(R.string.ftl_local_second, utcFormat.format(resolution.later)))
            }
        }
        else -> {}
    }
}

// Guide to the FTL rules: one card per rule with its note and manual reference,
// followed by the reference tables.
@Composable
private fun FTLRulesGuide() {
    Text(
        text = stringResource(R.string.ftl_rules_intro),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // Each triple is a title, a note resource and a reference line shown exactly as written.
    listOf(
        Triple(R.string.ftl_acclimatisation, R.string.ftl_note_acclimatisation, "MO-A 7.1.3 · p. 7-9 · R08 RT07"),
        Triple(R.string.ftl_basic, R.string.ftl_note_basic, "MO-A 7.1.7.1.5 · p. 7-22 · R08 RT07"),
        Triple(R.string.ftl_planned_extension, R.string.ftl_note_planned, "MO-A 7.1.7.1.7 · pp. 7-24–7-25 · R08 RT07"),
        Triple(R.string.ftl_inflight_extension, R.string.ftl_note_inflight, "MO-A 7.1.7.1.8 · pp. 7-26–7-27 · R09 RT25"),
        Triple(R.string.ftl_split_duty, R.string.ftl_note_split, "MO-A 7.1.7.1.11 · p. 7-30 · R08 RT07"),
        Triple(R.string.ftl_cumulative, R.string.ftl_note_cumulative, "MO-A 7.1.5–7.1.6 · pp. 7-14–7-15 · R09 RT03/RT17"),
        Triple(R.string.ftl_report_delay, R.string.ftl_note_report_delay, "MO-A 7.1.7.1.10 · p. 7-29 · R09 RT03"),
        Triple(R.string.ftl_discretion, R.string.ftl_note_discretion, "MO-A 7.1.7.1.9 · pp. 7-27–7-29 · R09/R08"),
        Triple(R.string.ftl_rest_and_reserve, R.string.ftl_note_rest, "MO-A 7.1.8–7.1.10 · pp. 7-32–7-38"),
    ).forEach { (title, note, reference) ->
        Card(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(title),
                    fontWeight = FontWeight.SemiBold,
                )
                Text(text = stringResource(note), style = MaterialTheme.typography.bodyMedium)
                Text(reference, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    // The reference tables follow the rule cards, each in a titled card with its own reference
    // line.
    FTLReferenceCard(R.string.ftl_table_onboard, "MO-A 7.1.7.1.8 · pp. 7-26–7-27 · R09 RT25") { FTLOnboard() }
    FTLReferenceCard(R.string.ftl_table_acclimatisation, "MO-A 7.1.3 · p. 7-9 · R08 RT07") { FTLAcclimatisation() }
    FTLReferenceCard(
        R.string.ftl_table_duty,
        "MO-A 7.1.7.1.5 · p. 7-22 · R08 RT07 · MO-A 7.1.7.1.7 · pp. 7-24–7-25 · R08 RT07",
    ) { FTLDutyLimits() }
    FTLReferenceCard(R.string.ftl_table_time_zones, "MO-A 7.1.9 · pp. 7-34–7-36 · R08 RT07") { FTLTimeZones() }
    FTLReferenceCard(R.string.ftl_table_following_rest, "MO-A 7.1.9 · pp. 7-34–7-36 · R08 RT07") { FTLFollowingRest() }
    Text(
        text = stringResource(R.string.ftl_scope_warning),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Draws the title, then the caller's content, then the reference line, inside a padded full-width
 * card.
 */
@Composable
private fun FTLReferenceCard(titleRes: Int, reference: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(titleRes),
                style = MaterialTheme.typography.titleMedium,
            )
            content()
            Text(reference, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Draws a reference table, header first. A row shorter than the header is filled with "NA", as
 * the X row of the basic table stops at 8 sectors. The grid scrolls sideways inside its card.
 */
@Composable
private fun FTLReferenceGrid(header: List<String>, rows: List<List<String>>) {
    // Cells have fixed widths, 112 dp for the first column and 56 dp for the others, so columns
    // line up across rows. The header row and the first column are semibold. Example: a 10-column
    // header with an 8-cell row adds two NA cells.
    Column(Modifier.horizontalScroll(rememberScrollState())) {
        (listOf(header) + rows).forEachIndexed { index, cells ->
            Row {
                (cells + List((header.size - cells.size).coerceAtLeast(0)) { "NA" }).forEachIndexed { column, cell ->
                    Text(
                        cell,
                        modifier = Modifier.width(if (column == 0) 112.dp else 56.dp).padding(2.dp),
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = if (index == 0 || column == 0) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}

// In-flight rest: the pilots' base maximum FDP, the cabin crew's minimum rest and the aircraft facilities.
@Composable
private fun FTLOnboard() {
    // The pilot row's columns are 3 pilots class 1, 3 pilots class 2, 4 pilots class 1, 4 pilots class 2.
    listOf(3 to 1, 3 to 2, 4 to 1, 4 to 2)
        .zip(FTLReferenceGridRows.duration(CrewFTLReferenceTables.pilotInflightFDP).drop(1))
        .forEach { (crew, limit) ->
            Text(stringResource(R.string.ftl_pilots_class, crew.first, crew.second) + " · " + stringResource(R.string.ftl_base_maximum_fdp, limit))
        }
    // The three class labels serve as the grid header and, indexed by ordinal, as each aircraft
    // row's facility text, so they must follow the CLASS_1 to CLASS_3 order.
    val classes = listOf(stringResource(R.string.ftl_class_1), stringResource(R.string.ftl_class_2), stringResource(R.string.ftl_class_3))
    // The first header column labels the FDP range, followed by the three facility classes.
    FTLReferenceGrid(listOf("FDP") + classes, CrewFTLReferenceTables.cabinInflightRest.map(FTLReferenceGridRows::duration))
    FTLReferenceGrid(
        listOf("", "", stringResource(R.string.ftl_facility_class)),
        CrewFTLReferenceTables.aircraftRestFacilities.map { listOf(it.aircraft, it.configuration, classes[it.facility.ordinal]) },
    )
    Text(stringResource(R.string.ftl_table_onboard_note), style = MaterialTheme.typography.bodySmall)
}

// State of acclimatisation by time difference (rows) and time elapsed since reporting (columns).
@Composable
private fun FTLAcclimatisation() {
    // The header has an empty corner cell and five elapsed-time bands. Each row is the time
    // difference followed by the state names.
    FTLReferenceGrid(
        listOf("", "<48 h", "48–71:59 h", "72–95:59 h", "96–119:59 h", "≥120 h"),
        CrewFTLReferenceTables.acclimatisation.map { (difference, states) -> listOf(difference) + states.map { it.name } },
    )
    Text(stringResource(R.string.ftl_table_state_note), style = MaterialTheme.typography.bodySmall)
}

// Basic maximum daily FDP (acclimatised, then unknown state X) and the planned extension, by sectors.
@Composable
private fun FTLDutyLimits() {
    // The basic header has a sectors label, a combined 1–2 column and one column for each of 3 to
    // 10 sectors, ten columns in all.
    val sectors = stringResource(R.string.ftl_sectors)
    Text(stringResource(R.string.ftl_table_basic), fontWeight = FontWeight.SemiBold)
    // Basic rows and unknown-acclimatisation rows share one grid, with the latter placed after the
    // former.
    FTLReferenceGrid(
        listOf(sectors, "1–2") + (3..10).map { it.toString() },
        (CrewFTLReferenceTables.basicFDP + CrewFTLReferenceTables.unknownAcclimatisationFDP).map(FTLReferenceGridRows::duration),
    )
    Text(stringResource(R.string.ftl_table_planned), fontWeight = FontWeight.SemiBold)
    // The planned-extension grid covers 1–2 up to 5 sectors.
    FTLReferenceGrid(
        listOf(sectors, "1–2", "3", "4", "5"),
        CrewFTLReferenceTables.plannedExtension.map(FTLReferenceGridRows::duration),
    )
}

// Local nights at home base after a rotation, by time difference and time since the first report.
@Composable
private fun FTLTimeZones() {
    // Rows go through the minutes conversion, under four elapsed-time bands.
    FTLReferenceGrid(
        listOf("", "<48 h", "48–71:59 h", "72–95:59 h", "≥96 h"),
        CrewFTLReferenceTables.homeTimeZoneLocalNights.map(FTLReferenceGridRows::minutes),
    )
    Text(stringResource(R.string.ftl_table_nights_note), style = MaterialTheme.typography.bodySmall)
}

// Minimum rest after duty; the rows hold Spanish text and an English copy, picked by locale.
@Composable
private fun FTLFollowingRest() {
    // Only the first locale is checked; any language other than es shows the English copy.
    val spanish = LocalConfiguration.current.locales[0].language == "es"
    CrewFTLReferenceTables.postDutyRest.forEach { row ->
        Column {
            Text(if (spanish) row.condition else row.conditionEnglish, fontWeight = FontWeight.SemiBold)
            Text(if (spanish) row.requirement else row.requirementEnglish, style = MaterialTheme.typography.bodySmall)
        }
    }
}
