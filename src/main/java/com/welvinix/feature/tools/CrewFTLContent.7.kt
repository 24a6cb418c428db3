package com.welvinix.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Guide to the FTL rules: one card per rule with its note and manual reference,
// followed by the reference tables.
@Composable
private fun FTLRulesGuide() {
    // These elements are emitted without a container of their own, so spacing and scrolling come
    // from the caller's layout.
    Text(
        text = stringResource(R.string.ftl_rules_intro),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // Each Triple is (title resource, note resource, reference). The reference is a literal, so it
    // is shown untranslated. List order is display order.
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
            // No spacing is set here, so the three lines sit flush, unlike the 8.dp gaps in
            // FTLReferenceCard.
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
    // Table references repeat rule-card references: onboard matches in-flight extension, and duty
    // joins basic and planned extension. Update both places together.
    FTLReferenceCard(R.string.ftl_table_onboard, "MO-A 7.1.7.1.8 · pp. 7-26–7-27 · R09 RT25") { FTLOnboard() }
    FTLReferenceCard(R.string.ftl_table_acclimatisation, "MO-A 7.1.3 · p. 7-9 · R08 RT07") { FTLAcclimatisation() }
    FTLReferenceCard(
        R.string.ftl_table_duty,
        "MO-A 7.1.7.1.5 · p. 7-22 · R08 RT07 · MO-A 7.1.7.1.7 · pp. 7-24–7-25 · R08 RT07",
    ) { FTLDutyLimits() }
    // Time zones and following rest cite the same section.
    FTLReferenceCard(R.string.ftl_table_time_zones, "MO-A 7.1.9 · pp. 7-34–7-36 · R08 RT07") { FTLTimeZones() }
    FTLReferenceCard(R.string.ftl_table_following_rest, "MO-A 7.1.9 · pp. 7-34–7-36 · R08 RT07") { FTLFollowingRest() }
    Text(
        text = stringResource(R.string.ftl_scope_warning),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Card with a title, caller-supplied content, then the reference line beneath it, spaced 8.dp
 * apart.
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
            // Content emits straight into this Column, so its children stack vertically.
            content()
            Text(reference, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}
