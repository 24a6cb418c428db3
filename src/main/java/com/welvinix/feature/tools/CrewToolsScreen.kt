/*
 * Renders the crew tools area: a home list of tools, the elapsed-time and in-flight rest views,
 * and the FTL view, plus a Saver that lets a CrewToolsDraft survive state restoration.
 * CrewToolsScreen picks its body from the CrewTool it is given. The time and rest views hold no
 * state of their own: they read every value from the draft, parse it again on each recomposition
 * and report edits only by passing a modified copy to onDraftChanged, so the caller must keep the
 * draft and feed the new one back for any field to change. Parsed values are range-checked before
 * they reach ElapsedTimeCalculator or InflightRestCalculator, and results are drawn as cards with
 * a RestMarker for each start and end.
 */
package com.welvinix.feature.tools

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Bed
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.welvinix.core.domain.calendar.CalendarEvent
import com.welvinix.core.domain.tools.CrewTimeInput
import com.welvinix.core.domain.tools.ElapsedTimeCalculator
import com.welvinix.core.domain.tools.InflightRestCalculator
import com.welvinix.core.domain.tools.InflightRestGroupPlan
import com.welvinix.core.domain.tools.RestCalculationException
import com.welvinix.core.domain.tools.RestInputError
import com.welvinix.core.model.AirportIdentity
import com.welvinix.core.model.CrewToolsDraft

/**
 * Stores the draft as a flat list of eight entries, and restore reads them back by position, so
 * the two blocks must keep the same order. The cabin group sizes go in as one comma-joined string,
 * for example [2, 3] becomes "2,3" and is split back into [2, 3]. Pieces that do not parse as
 * integers are dropped, and if none is left the groups fall back to [2, 2]; an empty string splits
 * to [""], which yields no integers and so gives that default.
 */
val CrewToolsDraftSaver: Saver<CrewToolsDraft, Any> = listSaver(
    save = {
        listOf(
            it.intervalStart,
            it.intervalEnd,
            it.people,
            it.available,
            it.gap,
            it.restStart,
            it.restCrewMode,
            it.cabinGroups.joinToString(",")
        )
    },
    restore = {
        CrewToolsDraft(
            intervalStart = it[0] as String,
            intervalEnd = it[1] as String,
            people = it[2] as String,
            available = it[3] as String,
            gap = it[4] as String,
            restStart = it[5] as String,
            restCrewMode = it[6] as String,
            cabinGroups = (it[7] as String)
                .split(",")
                .mapNotNull(String::toIntOrNull)
                .ifEmpty { listOf(2, 2) }
        )
    }
)

/**
 * Hosts one tool at a time inside a scaffold whose top bar shows the tool title and a close or
 * back button. Both the button and the system back gesture call onClose, so the caller decides
 * where each tool leads back to. The draft, the save-failure flag and the retry callback are only
 * used by the TIME and REST bodies; calendarEvents and ftlAirports are only passed on to the FTL
 * body.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CrewToolsScreen(
    tool: CrewTool,
    draft: CrewToolsDraft,
    onDraftChanged: (CrewToolsDraft) -> Unit,
    onClose: () -> Unit,
    onOpenTool: (CrewTool) -> Unit,
    saveFailed: Boolean,
    onRetrySave: () -> Unit,
    calendarEvents: List<CalendarEvent> = emptyList(),
    ftlAirports: Map<String, AirportIdentity> = emptyMap(),
) {
    // Routes system back to the same onClose as the toolbar button, so both paths behave the same.
    BackHandler(onBack = onClose)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { CrewToolTitle(tool) },
                navigationIcon = {
                    IconButton(onClose) {
                        // The home list gets a close icon and every other tool a back arrow, with
                        // a matching content description for each case.
                        Icon(
                            if (tool == CrewTool.HOME) {
                                Icons.Filled.Close
                            } else {
                                Icons.AutoMirrored.Filled.ArrowBack
                            },
                            contentDescription = stringResource(
                                if (tool == CrewTool.HOME) {
                                    R.string.close_tools
                                } else {
                                    R.string.back_to_tools
                                }
                            )
                        )
                    }
                }
            )
        }
    ) { padding ->
        Box(
            Modifier.fillMaxSize().padding(padding),
            contentAlignment = Alignment.TopCenter
        ) {
            // The column fills the width but is capped at 680dp, and the TopCenter box keeps it
            // centred on wide screens; padding comes after verticalScroll so the inner padding
            // scrolls with the content.
            Column(
                Modifier
                    .widthIn(max = 680.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The clock-basis note is shown on every tool page except the home list.
                if (tool != CrewTool.HOME) {
                    Text(
                        stringResource(R.string.clock_basis),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                // The save-failure message and retry button appear only on the two tools that edit
                // the draft, so a failed save is not reported on the home list or the FTL page.
                if (saveFailed && (tool == CrewTool.TIME || tool == CrewTool.REST)) {
                    Text(stringResource(R.string.save_failed), color = MaterialTheme.colorScheme.error)
                    TextButton(onRetrySave) { Text(stringResource(R.string.retry_save)) }
                }

                // Every branch draws into the same scrolling column, so the tool bodies emit their
                // items directly rather than wrapping them in their own scroll container.
                when (tool) {
                    CrewTool.HOME -> {
                        Text(
                            stringResource(R.string.tools_intro),
                            style = MaterialTheme.typography.bodyMedium
                        )
                        ToolEntry(
                            title = R.string.time_calculator,
                            description = R.string.elapsed_explanation,
                            icon = Icons.Filled.AccessTime
                        ) { onOpenTool(CrewTool.TIME) }
                        ToolEntry(
                            title = R.string.inflight_rest,
                            description = R.string.rest_explanation,
                            icon = Icons.Filled.Bed
                        ) { onOpenTool(CrewTool.REST) }
                        ToolEntry(
                            title = R.string.ftl_title,
                            description = R.string.ftl_intro,
                            icon = Icons.Filled.AccessTime
                        ) { onOpenTool(CrewTool.FTL) }
                    }

                    // The time and rest bodies get the draft and the change callback as they are;
                    // each edit reaches the caller as a copied draft.
                    CrewTool.TIME -> ElapsedInputs(draft, onDraftChanged)
                    CrewTool.REST -> RestInputs(draft, onDraftChanged)
                    CrewTool.FTL -> CrewFTLContent(calendarEvents, ftlAirports)
                }
            }
        }
    }
}

/**
 * Draws one tappable card on the home list that links to a tool by its title and description
 * string resources.
 */
@Composable
private fun ToolEntry(title: Int, description: Int, icon: ImageVector, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        // The button fills the card so the whole card is the tap target, not just the text.
        TextButton(onClick, Modifier.fillMaxWidth()) {
            Row(
                Modifier.padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both icons have a null content description because the title and description
                // texts already label the entry; the weight on the text column pushes the trailing
                // arrow to the end of the row.
                Icon(icon, contentDescription = null)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(stringResource(title), fontWeight = FontWeight.Bold)
                    Text(stringResource(description), style = MaterialTheme.typography.bodySmall)
                }
                Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null)
            }
        }
    }
}

/**
 * Computes the time between two clock entries from the draft and shows it. Both fields are parsed
 * on every recomposition, and a null from clockMinutes is treated as unparseable.
 */
@Composable
private fun ElapsedInputs(draft: CrewToolsDraft, onChange: (CrewToolsDraft) -> Unit) {
    val start = CrewTimeInput.clockMinutes(draft.intervalStart)
    val end = CrewTimeInput.clockMinutes(draft.intervalEnd)
    Text(stringResource(R.string.elapsed_explanation))
    // An empty field shows no error; only non-empty text that fails to parse is flagged as an
    // invalid clock.
    InputField(
        draft.intervalStart, R.string.start_time,
        if (draft.intervalStart.isEmpty() || start != null) null else R.string.invalid_clock,
        false
    ) { onChange(draft.copy(intervalStart = it)) }
    InputField(
        draft.intervalEnd, R.string.end_time,
        if (draft.intervalEnd.isEmpty() || end != null) null else R.string.invalid_clock,
        false
    ) { onChange(draft.copy(intervalEnd = it)) }
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A result appears only when both times parse, otherwise a prompt to enter both; the
            // calculator is never called with missing input.
            if (start != null && end != null) {
                ElapsedTimeCalculator.calculate(start, end).let {
                    Text(
                        stringResource(R.string.elapsed_result, CrewTimeInput.formatMinutes(it.minutes)),
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold
                    )
                    // The next-day line is added when the calculator reports that the interval
                    // crosses midnight.
                    if (it.crossesMidnight) {
                        Text(stringResource(R.string.next_day))
                    }
                }
            } else {
                Text(stringResource(R.string.enter_both_times))
            }
        }
    }
    // Both fields are cleared in one copy so the caller gets a single change, and the button is
    // enabled while either field holds text.
    TextButton(
        onClick = { onChange(draft.copy(intervalStart = "", intervalEnd = "")) },
        enabled = draft.intervalStart.isNotEmpty() || draft.intervalEnd.isNotEmpty()
    ) {
        Text(stringResource(R.string.clear_times))
    }
}

/**
 * Builds the in-flight rest planner for pilot mode (a head count) or cabin mode (a list of group
 * sizes), then shows either the plan or an insufficient-rest message. Every value is parsed again
 * on each recomposition; unlike the elapsed-time fields, an empty field here counts as invalid and
 * shows its error, since only the parsed value is checked.
 */
@Composable
private fun RestInputs(draft: CrewToolsDraft, onChange: (CrewToolsDraft) -> Unit) {
    val people = draft.people.toIntOrNull()
    val available = CrewTimeInput.durationMinutes(draft.available)
    val gap = draft.gap.toIntOrNull()
    val restStart = CrewTimeInput.clockMinutes(draft.restStart)
    // The ?.let { } == true pattern turns a failed parse into false, so null and out-of-range
    // values are handled the same way; people must be 1 to 20.
    val peopleValid = people?.let { it in 1..20 } == true
    // The parsed available time must be 1 to 1859, and the gap 0 to 120; a gap of 0 is accepted.
    val availableValid = available?.let { it in 1..1859 } == true
    val gapValid = gap?.let { it in 0..120 } == true

    Text(stringResource(R.string.rest_explanation))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each button stores its mode string in the draft, and the selected one gets a check-mark
        // prefix.
        listOf("pilot" to R.string.ftl_crew_pilot, "cabin" to R.string.ftl_crew_cabin).forEach { (mode, label) ->
            TextButton(onClick = { onChange(draft.copy(restCrewMode = mode)) }) {
                Text("${if (draft.restCrewMode == mode) "✓ " else ""}${stringResource(label)}")
            }
        }
    }
    // Any mode other than "cabin" takes the pilot branch and shows the people field.
    if (draft.restCrewMode == "cabin") {
        CabinGroupInputs(draft, onChange)
    } else {
        InputField(
            draft.people,
            R.string.people,
            if (peopleValid) null else R.string.invalid_people,
            true
        ) { onChange(draft.copy(people = it)) }
    }
    InputField(
        draft.available,
        R.string.available,
        if (availableValid) null else R.string.invalid_available,
        false
    ) { onChange(draft.copy(available = it)) }
    InputField(draft.gap, R.string.gap, if (gapValid) null else R.string.invalid_gap, true) {
        onChange(draft.copy(gap = it))
    }
    InputField(
        draft.restStart,
        R.string.rest_start,
        if (restStart == null) R.string.invalid_clock else null,
        false
    ) { onChange(draft.copy(restStart = it)) }

    // In cabin mode the people field is hidden and its validity ignored. Since each valid flag
    // implies a non-null value, the requireNotNull calls below cannot fail once this gate passes.
    if ((draft.restCrewMode == "cabin" || peopleValid) && availableValid && gapValid && restStart != null) {
        if (draft.restCrewMode == "cabin") {
            // Cabin mode sends the group sizes to calculateGroups, and any
            // RestCalculationException it throws is shown as the same insufficient-rest message.
            val plan = try {
                InflightRestCalculator.calculateGroups(
                    draft.cabinGroups,
                    requireNotNull(available),
                    requireNotNull(gap),
                    restStart
                )
            } catch (e: RestCalculationException) {
                null
            }
            if (plan == null) {
                Text(stringResource(R.string.insufficient_rest), color = MaterialTheme.colorScheme.error)
            } else {
                CabinGroupResult(plan)
            }
        } else {
            // Pilot mode sends the head count to calculate. A RestCalculationException with any
            // reason other than INSUFFICIENT_TIME makes check throw IllegalStateException, which
            // propagates out of composition instead of becoming the message.
            val plan = try {
                InflightRestCalculator.calculate(
                    requireNotNull(people),
                    requireNotNull(available),
                    requireNotNull(gap),
                    restStart
                )
            } catch (e: RestCalculationException) {
                // Only a too short rest window is an expected outcome here
                check(e.reason == RestInputError.INSUFFICIENT_TIME)
                null
            }
            if (plan == null) {
                Text(stringResource(R.string.insufficient_rest), color = MaterialTheme.colorScheme.error)
            } else {
                Card(Modifier.fillMaxWidth()) {
                    Column(
                        Modifier.padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            stringResource(
                                R.string.rest_per_person,
                                CrewTimeInput.formatMinutes(plan.restMinutesPerPerson)
                            ),
                            style = MaterialTheme.typography.headlineMedium,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            stringResource(
                                R.string.rest_margin,
                                CrewTimeInput.formatMinutes(plan.marginMinutes),
                                CrewTimeInput.formatMinutes(plan.gapMinutes)
                            )
                        )
                    }
                }
                // Each rest period gets its own card with the person number and a start and end
                // marker.
                plan.periods.forEach { period ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(
                            Modifier.padding(20.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Text(
                                stringResource(R.string.person_number, period.personNumber),
                                style = MaterialTheme.typography.titleMedium
                            )
                            RestMarker(true, period.startClockMinutes, period.startDayOffset)
                            RestMarker(false, period.endClockMinutes, period.endDayOffset)
                        }
                    }
                }
            }
        }
    }
    // The disclaimer is shown whether or not the inputs are valid.
    Text(stringResource(R.string.rest_disclaimer), style = MaterialTheme.typography.bodySmall)
}

/**
 * Edits the cabin group sizes held in the draft. Each change copies the list with toMutableList,
 * changes the copy and passes it on in a copied draft, so the list in the current draft is never
 * modified in place.
 */
@Composable
private fun CabinGroupInputs(
    draft: CrewToolsDraft,
    onChange: (CrewToolsDraft) -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.cabin_groups), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.cabin_groups_hint), style = MaterialTheme.typography.bodySmall)
            // The index and crewCount are captured when the row is composed, so each button writes
            // a value based on the count that is on screen.
            draft.cabinGroups.forEachIndexed { index, crewCount ->
                Column(Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.cabin_group_number, index + 1, crewCount))
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Decrease is disabled at 2, so this button cannot take a group below two
                        // crew.
                        TextButton(
                            onClick = {
                                onChange(
                                    draft.copy(
                                        cabinGroups = draft.cabinGroups.toMutableList().apply {
                                            this[index] = crewCount - 1
                                        }
                                    )
                                )
                            },
                            enabled = crewCount > 2
                        ) { Text("−") }
                        // Increase is enabled while the total is below 20, so the total can reach
                        // 20 but not go past it; for example, at a total of 19 one more tap gives
                        // 20 and every increase button is then disabled.
                        TextButton(
                            onClick = {
                                onChange(
                                    draft.copy(
                                        cabinGroups = draft.cabinGroups.toMutableList().apply {
                                            this[index] = crewCount + 1
                                        }
                                    )
                                )
                            },
                            enabled = draft.cabinGroups.sum() < 20
                        ) { Text("+") }
                        // The remove button is shown only when there is more than one group, so
                        // this control cannot remove the last group.
                        if (draft.cabinGroups.size > 1) {
                            TextButton(
                                onClick = {
                                    onChange(
                                        draft.copy(
                                            cabinGroups = draft.cabinGroups.toMutableList().apply {
                                                removeAt(index)
                                            }
                                        )
                                    )
                                }
                            ) { Text(stringResource(R.string.remove_group)) }
                        }
                    }
                }
            }
            Text(
                stringResource(
                    R.string.cabin_groups_total,
                    draft.cabinGroups.size,
                    draft.cabinGroups.sum()
                )
            )
            // A new group starts at 2 crew and is allowed only while the total is 18 or less, so
            // adding one never takes the total past 20; for example, 18 becomes 20.
            TextButton(
                onClick = { onChange(draft.copy(cabinGroups = draft.cabinGroups + 2)) },
                enabled = draft.cabinGroups.sum() <= 18
            ) { Text(stringResource(R.string.add_group)) }
        }
    }
}

/**
 * Shows a cabin group plan: a summary card with the rest per group, the group and crew totals and
 * the margin, then one card per group with its start and end markers.
 */
@Composable
private fun CabinGroupResult(plan: InflightRestGroupPlan) {
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                stringResource(
                    R.string.rest_per_group,
                    CrewTimeInput.formatMinutes(plan.restMinutesPerGroup)
                ),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold
            )
            // Uses the same totals string as the input card, filled here from the plan's period
            // count and crew count.
            Text(
                stringResource(
                    R.string.cabin_groups_total,
                    plan.periods.size,
                    plan.totalCrewCount
                )
            )
            Text(
                stringResource(
                    R.string.rest_margin,
                    CrewTimeInput.formatMinutes(plan.marginMinutes),
                    CrewTimeInput.formatMinutes(plan.gapMinutes)
                )
            )
        }
    }
    plan.periods.forEach { period ->
        Card(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    stringResource(
                        R.string.cabin_group_number,
                        period.groupNumber,
                        period.crewCount
                    ),
                    style = MaterialTheme.typography.titleMedium
                )
                RestMarker(true, period.startClockMinutes, period.startDayOffset)
                RestMarker(false, period.endClockMinutes, period.endDayOffset)
            }
        }
    }
}

/**
 * Draws one end of a rest period: starts true shows person to bed icons with the rest-begins
 * label, false shows bed to walking icons with the rest-ends label, followed by the formatted
 * clock time.
 */
@Composable
private fun RestMarker(starts: Boolean, minutes: Int, day: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icons are decorative, with null content descriptions, because the label text
            // beside them says whether rest begins or ends.
            Icon(if (starts) Icons.Filled.Person else Icons.Filled.Bed, null)
            Icon(Icons.AutoMirrored.Filled.ArrowForward, null)
            Icon(
                if (starts) Icons.Filled.Bed else Icons.AutoMirrored.Filled.DirectionsWalk,
                null
            )
            Text(stringResource(if (starts) R.string.rest_begins else R.string.rest_ends))
        }
        val clock = CrewTimeInput.formatMinutes(minutes)
        Text(
            if (day == 0) {
                stringResource(R.string.clock_same_day, clock)
            } else {
                stringResource(R.string.clock_day_offset, clock, day)
            },
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Wraps a single-line outlined text field used for every draft input. error is a string resource
 * id, or null for no error; a non-null id both sets the error state and fills the supporting text.
 * numeric picks the number keyboard, otherwise the ASCII one.
 */
@Composable
private fun InputField(
    value: String,
    label: Int,
    error: Int?,
    numeric: Boolean,
    onChange: (String) -> Unit
) {
    // The change handler is remembered with onChange as its key, so it is rebuilt whenever the
    // caller passes a new callback and never calls an older one holding an outdated draft. An edit
    // that would make the text longer than 12 characters, such as a long paste, is dropped whole
    // rather than cut to fit.
    OutlinedTextField(
        value = value,
        // Input longer than 12 characters is ignored
        onValueChange = remember(onChange) {
            { input: String -> if (input.length <= 12) onChange(input) }
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        supportingText = error?.let { { Text(stringResource(it)) } },
        isError = error != null,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (numeric) KeyboardType.Number else KeyboardType.Ascii
        ),
        singleLine = true
    )
}
