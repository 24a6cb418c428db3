/*
 * Renders an optional rest-period form as a Compose column and writes every edit straight back
 * into MutableState holders supplied by the caller. The class keeps no state of its own: each
 * field reads its holder during composition, so changing a holder recomposes the section and shows
 * or hides the fields that depend on it. The resolved airports are plain constructor values, so
 * within one instance their labels and confirmation eligibility stay fixed until the caller builds
 * a new instance with freshly resolved airports. Several fields are linked: editing the release
 * text resets the fold, and answers to the home-base, time-zone-crossing and mode questions decide
 * which follow-up fields appear.
 */
package com.welvinix.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welvinix.core.model.AirportIdentity

/**
 * The caller owns every holder, and this class only reads and writes them. The shown code treats
 * the choice strings as plain tokens, comparing them against "no", "yes", "planned",
 * "before_after" and "after", so any other value, including an unanswered one, simply hides the
 * dependent fields.
 */
class FtlRestSectionContent(
    private val actualReportConfirmed: MutableState<Boolean>,
    private val actualReleaseText: MutableState<String>,
    private val releaseFold: MutableState<String>,
    private val restAirportCode: MutableState<String>,
    private val restAirportConfirmed: MutableState<Boolean>,
    private val restAirport: AirportIdentity?,
    private val atHomeChoice: MutableState<String>,
    private val hotelTransferText: MutableState<String>,
    private val crossedFourChoice: MutableState<String>,
    private val maximumTimeDifferenceText: MutableState<String>,
    private val elapsedSinceFirstReportText: MutableState<String>,
    private val precedingPlannedRestConfirmed: MutableState<Boolean>,
    private val recurrentRecoveryChoice: MutableState<String>,
    private val alternatingRecoveryChoice: MutableState<String>,
    private val lateEarlyChoice: MutableState<String>,
    private val disruptiveRecoveryChoice: MutableState<String>,
    private val twoLocalDaysChoice: MutableState<String>,
    private val nextReportAirportCode: MutableState<String>,
    private val nextReportAirportConfirmed: MutableState<Boolean>,
    private val nextReportAirport: AirportIdentity?,
    private val useLocalTimeInput: MutableState<Boolean>,
    private val mode: MutableState<String>,
    private val plannedRestChoice: MutableState<String>,
) {
    /**
     * Declared as an operator extension on ColumnScope, so it can only be invoked where a
     * ColumnScope receiver is in scope. The body lays out its own nested Column with 16 dp padding
     * and 8 dp gaps between children.
     */
    @Composable
    operator fun ColumnScope.invoke() {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    stringResource(R.string.ftl_optional_rest),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    stringResource(R.string.ftl_rest_starts_release),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The checkbox's current value comes from the holder, and each toggle is stored
                // unchanged.
                FTLConfirmation(
                    label = R.string.ftl_actual_report_confirm,
                    checked = actualReportConfirmed.value,
                ) { actualReportConfirmed.value = it }
                // Every keystroke clears releaseFold, so a fold picked for an earlier release text
                // never carries over to a different time. For example, choosing a fold and then
                // typing one more character leaves releaseFold at "" again.
                OutlinedTextField(
                    value = actualReleaseText.value,
                    onValueChange = { next ->
                        actualReleaseText.value = next
                        releaseFold.value = ""
                    },
                    label = { Text(stringResource(R.string.ftl_actual_release_time)) },
                    supportingText = { Text(stringResource(R.string.ftl_datetime_format)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Editing the code clears the confirmation, so a confirmation only ever applies to
                // the code it was given for. The code is stored upper-cased, as airports are keyed.
                OutlinedTextField(
                    value = restAirportCode.value,
                    onValueChange = RestAirportCodeSetter(restAirportCode, restAirportConfirmed),
                    label = { Text(stringResource(R.string.ftl_rest_airport)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The local-time picker appears only while useLocalTimeInput is true. Its
                // resolution is recomputed on each recomposition from the current release text and
                // the rest airport's zone, and that zone is passed on as null when the airport or
                // its zone is unknown.
                if (useLocalTimeInput.value) {
                    FTLLocalChoice(
                        resolution = localResolution(actualReleaseText.value, restAirport?.timeZoneIdentifier),
                        selectedFold = releaseFold.value,
                        zone = restAirport?.timeZoneIdentifier,
                        onFoldChange = { releaseFold.value = it },
                    )
                }
                // When the rest airport resolved, this shows its label and zone joined by " · ",
                // with "—" standing in for a missing zone. For example, an airport without a zone
                // shows "label · —". If restAirport is null, the generic unknown-airport string is
                // shown instead.
                Text(
                    restAirport?.let { "${it.label} · ${it.timeZoneIdentifier ?: "—"}" }
                        ?: stringResource(R.string.ftl_airport_unknown),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Shown as checked only when confirmed and a time zone is known. Ticking is stored
                // only when restAirport has a time zone, so an unresolved airport can never become
                // confirmed.
                FTLConfirmation(
                    label = R.string.ftl_confirm_rest_airport,
                    checked = restAirportConfirmed.value &&
                        restAirport?.timeZoneIdentifier != null,
                    onChange = RestAirportConfirmedSetter(restAirport, restAirportConfirmed),
                )
                // The answer is stored exactly as the tri-state control reports it. Only the exact
                // value "no" reveals the transfer field below.
                FTLTriState(
                    label = R.string.ftl_at_home_base,
                    selected = atHomeChoice.value,
                    onChange = { atHomeChoice.value = it },
                )
                // The transfer field appears only for an explicit "no". An unanswered choice
                // hides it, and any text already typed stays in state while it is hidden.
                if (atHomeChoice.value == "no") {
                    OutlinedTextField(
                        value = hotelTransferText.value,
                        onValueChange = { hotelTransferText.value = it },
                        label = { Text(stringResource(R.string.ftl_hotel_transfer)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Same pattern as the home-base question, except that the follow-up fields here
                // are gated on "yes".
                FTLTriState(
                    label = R.string.ftl_crossed_four_hours,
                    selected = crossedFourChoice.value,
                    onChange = { crossedFourChoice.value = it },
                )
                // Both time-difference fields share one gate. Switching the answer away from "yes"
                // hides them but keeps whatever text they already hold.
                if (crossedFourChoice.value == "yes") {
                    OutlinedTextField(
                        value = maximumTimeDifferenceText.value,
                        onValueChange = { maximumTimeDifferenceText.value = it },
                        label = { Text(stringResource(R.string.ftl_max_rotation_difference)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = elapsedSinceFirstReportText.value,
                        onValueChange = { elapsedSinceFirstReportText.value = it },
                        label = { Text(stringResource(R.string.ftl_elapsed_first_report)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // The planned-rest choice is offered only when mode is exactly "planned". In any
                // other mode nothing here is shown, but plannedRestChoice keeps its last value.
                if (mode.value == "planned") {
                    Text(stringResource(R.string.ftl_planned_rest_choice), fontWeight = FontWeight.SemiBold)
                    // Each button writes its token, and the one that matches the current choice is
                    // prefixed with "● ". Since the buttons can only select, a choice once made
                    // cannot be cleared back to unanswered from this section.
                    listOf(
                        "before_after" to R.string.ftl_planned_rest_split,
                        "after" to R.string.ftl_planned_rest_after,
                    ).forEach { (value, label) ->
                        TextButton(
                            onClick = { plannedRestChoice.value = value }
                        ) { Text("${if (plannedRestChoice.value == value) "● " else ""}${stringResource(label)}") }
                    }
                    // The preceding-rest confirmation is shown only for the split option. Picking
                    // "after" hides it without resetting precedingPlannedRestConfirmed.
                    if (plannedRestChoice.value == "before_after") {
                        FTLConfirmation(
                            label = R.string.ftl_preceding_rest_confirm,
                            checked = precedingPlannedRestConfirmed.value,
                        ) { precedingPlannedRestConfirmed.value = it }
                    }
                }
                // These five recovery questions appear in every mode, and each one writes only its
                // own holder.
                FTLTriState(R.string.ftl_recurrent_recovery, recurrentRecoveryChoice.value) {
                    recurrentRecoveryChoice.value = it
                }
                FTLTriState(R.string.ftl_alternating_recovery, alternatingRecoveryChoice.value) {
                    alternatingRecoveryChoice.value = it
                }
                FTLTriState(R.string.ftl_late_early, lateEarlyChoice.value) {
                    lateEarlyChoice.value = it
                }
                FTLTriState(R.string.ftl_disruptive_recovery, disruptiveRecoveryChoice.value) {
                    disruptiveRecoveryChoice.value = it
                }
                FTLTriState(R.string.ftl_two_local_days, twoLocalDaysChoice.value) {
                    twoLocalDaysChoice.value = it
                }
                // The next-report code field is handed both the code holder and the confirmation
                // holder through its setter, in the same way the rest-airport field is.
                OutlinedTextField(
                    value = nextReportAirportCode.value,
                    onValueChange = NextReportAirportCodeSetter(nextReportAirportCode, nextReportAirportConfirmed),
                    label = { Text(stringResource(R.string.ftl_next_report_airport)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Uses the same "label · zone" format and unknown-airport fallback as the
                // rest-airport line above.
                Text(
                    nextReportAirport?.let { "${it.label} · ${it.timeZoneIdentifier ?: "—"}" }
                        ?: stringResource(R.string.ftl_airport_unknown),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Same rule as the rest airport: checked only with a known time zone, and stored
                // as true only when nextReportAirport has one.
                FTLConfirmation(
                    label = R.string.ftl_confirm_next_report,
                    checked = nextReportAirportConfirmed.value &&
                        nextReportAirport?.timeZoneIdentifier != null,
                    onChange = NextReportAirportConfirmedSetter(nextReportAirport, nextReportAirportConfirmed),
                )
            }
    }
}
