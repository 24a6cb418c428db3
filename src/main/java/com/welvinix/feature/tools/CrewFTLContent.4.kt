package com.welvinix.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welvinix.core.domain.tools.CrewFTLCumulative
import com.welvinix.core.domain.tools.FTLCumulativeWindow
import com.welvinix.core.domain.tools.FTLRuleResult
import com.welvinix.core.domain.tools.FTLRuleStatus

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
    // The handler is read here in composable scope because a CompositionLocal cannot be read
    // inside the onClick lambda.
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
                // The first matching branch wins: discretion mode overrides every result check,
                // and the specific missingFields markers take precedence over the general status.
                // A null result falls through to the unavailable text.
                mode == "discretion" -> R.string.ftl_note_discretion
                result?.missingFields?.contains("incompatibleCombination") == true -> R.string.ftl_help_result_incompatible
                result?.missingFields?.contains("plannedExtensionConditions") == true -> R.string.ftl_planned_conditions_failed
                result?.missingFields?.contains("woclSectorCap") == true -> R.string.ftl_wocl_sector_cap
                result?.missingFields?.contains("plannedTableNotApplicable") == true -> R.string.ftl_planned_table_unavailable
                result?.missingFields?.contains("splitDutyConditions") == true -> R.string.ftl_split_conditions_failed
                // Status is read only when none of the markers above are present, so a result that
                // has both a marker and a status shows the marker's text.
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
                "cumulative" -> CrewFTLCumulative.reference(FTLCumulativeWindow.FLIGHT_28_DAYS)
                else -> "MO-A 7.1.7.1.5 · p. 7-22 · R08 RT07"
            }
        )
    }
    // The list is typed List<Any>, so destructuring relies on position: each entry needs at least
    // four elements in the order title, reason, action, reference, or this throws, and the casts
    // below fail if the order changes.
    val (title, reason, action, reference) = content
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text(stringResource(title as Int)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.ftl_help_reason), fontWeight = FontWeight.SemiBold)
                Text(stringResource(reason as Int))
                // This check is on the literal topic "result", while the fallback branch above
                // also catches any other unknown topic. Those topics get the fallback texts but
                // never this pair line.
                if (topic == "result" && result?.missingFields?.contains("incompatibleCombination") == true) {
                    // The first name comes from mode and the second from combination. Any value
                    // other than "planned" or "rest", including an empty one, reads as split duty.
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
                // The link is the same for every topic and mode.
                TextButton(onClick = { uriHandler.openUri("https://www.easa.europa.eu/air-operations") }) { Text("EASA air operations reference") }
                Text(stringResource(R.string.ftl_help_caution), style = MaterialTheme.typography.bodySmall)
            }
        }
    )
}
