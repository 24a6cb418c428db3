/*
 * Renders the payroll feature in Compose: a scrolling screen whose items come from
 * payrollScreenItems, plus cards for roster-derived hours, for editing a detected document, for
 * one document's figures and for comparing an expected net with a received one. The composables
 * hold no payroll state of their own. Every edit in PayrollReviewCard is reported upward as a new
 * PayrollDetection copy, so the caller must pass the updated detection back in before the fields
 * show it. Only MoneyField keeps local text, and it is kept in step with the value it was given. Missing
 * amounts render as a dash throughout.
 */
package com.welvinix.feature.payroll

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.util.Locale

/**
 * All data arrives in state and every user action leaves through a callback, so the caller owns
 * choosing files, editing, saving and cancelling.
 */
@Composable
fun PayrollScreen(
    state: PayrollState,
    onChoosePayslip: () -> Unit,
    onChoosePrepayroll: () -> Unit,
    onReviewChanged: (PayrollDetection) -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
) {
    // Content padding, rather than padding on the list itself, keeps the first and last items off
    // the edges while still letting them scroll.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 18.dp),
        contentPadding = PaddingValues(vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Items are produced by payrollScreenItems inside this LazyColumn's scope, from state and
        // the same callbacks.
        payrollScreenItems(state, onReviewChanged, onCancel, onSave, onChoosePayslip, onChoosePrepayroll)
    }
}

/**
 * Roster-derived figures of one calendar month: flown block, positioning
 * block and credit, planned IMA overlays and unpaid reserve days.
 * Positioning credits render in `hh:mm:ss` when they carry seconds.
 */
@Composable
fun RosterPayrollCard(summary: RosterPayrollSummary) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(stringResource(R.string.payroll_roster_title, summary.month.toString()),
                style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.payroll_roster_flown, formatMinutes(summary.operatedBlockMinutes)))
            Text(
                stringResource(
                    R.string.payroll_roster_positioning,
                    formatMinutes(summary.positioningBlockMinutes),
                    formatSeconds(summary.positioningCreditedSeconds),
                ),
            )
            Text(stringResource(R.string.payroll_roster_ima, summary.plannedImaginarias))
            Text(stringResource(R.string.payroll_roster_res, summary.unpaidReserves))
            Text(
                stringResource(R.string.payroll_roster_note),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Splits a minute count into hours and minutes, so 125 becomes "02:05". Hours are not wrapped at
 * 24, so 1500 becomes "25:00".
 */
private fun formatMinutes(minutes: Int): String = "%02d:%02d".format(Locale.ROOT, minutes / 60, minutes % 60)

/** Shows seconds only when there are any. */
private fun formatSeconds(seconds: Int): String {
    val s = seconds % 60
    // For example, 3725 has 5 leftover seconds and becomes "01:02:05". 3720 has none, so it goes
    // through formatMinutes(62) and becomes "01:02".
    return if (s == 0) formatMinutes(seconds / 60) else "%02d:%02d:%02d".format(Locale.ROOT, seconds / 3600, (seconds / 60) % 60, s)
}

/** Shows the detected amounts and lets the user correct any of them before saving. */
@Composable
fun PayrollReviewCard(detection: PayrollDetection, onChanged: (PayrollDetection) -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(stringResource(R.string.payroll_review), style = MaterialTheme.typography.titleLarge)
            // A blank period is stored as null rather than as an empty string, so PayrollCard
            // shows its missing-period text for it.
            OutlinedTextField(
                value = detection.period ?: "",
                onValueChange = { onChanged(detection.copy(period = it.ifBlank { null })) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.payroll_period)) },
                singleLine = true,
            )
            // Each field sends its raw text through amount, so "12,5" is stored as 12.5. Blank or
            // unparsable text stores null; for example, "1.234,56" turns into "1.234.56", which
            // does not parse.
            MoneyField(R.string.payroll_gross_label, detection.gross) {
                onChanged(detection.copy(gross = amount(it)))
            }
            MoneyField(R.string.payroll_net_label, detection.net) {
                onChanged(detection.copy(net = amount(it)))
            }
            MoneyField(R.string.payroll_tax_label, detection.incomeTax) {
                onChanged(detection.copy(incomeTax = amount(it)))
            }
            MoneyField(R.string.payroll_social_label, detection.socialSecurity) {
                onChanged(detection.copy(socialSecurity = amount(it)))
            }
        }
    }
}

// Accepts a decimal comma as well as a point.
private fun amount(s: String): BigDecimal? = s.trim().replace(',', '.').toBigDecimalOrNull()

/**
 * The remembered text is rebuilt only when the parent passes an amount that the text does not
 * already parse to. After "12," the user types "12,5", the parsed value changes to 12.5, and the
 * box keeps "12,5". The label is a string resource id, and the euro suffix is always shown.
 */
@Composable
private fun MoneyField(label: Int, value: BigDecimal?, onChanged: (String) -> Unit) {
    // Hold the raw text so a half-typed "12." is not snapped back to "12".
    var text by remember { mutableStateOf(value?.toPlainString() ?: "") }
    if (!sameAmount(amount(text), value)) {
        text = value?.toPlainString() ?: ""
    }
    OutlinedTextField(
        value = text,
        onValueChange = {
            text = it
            onChanged(it)
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        suffix = { Text("€") },
        singleLine = true,
    )
}

private fun sameAmount(a: BigDecimal?, b: BigDecimal?): Boolean =
    if (a == null || b == null) a == b else a.compareTo(b) == 0

/** Expected vs received net and the differences between them. */
@Composable
fun PayrollComparisonCard(comparison: PayrollComparison) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(comparison.period, style = MaterialTheme.typography.titleLarge)
            // comparison.complete comes with the comparison. This missing-pair warning is separate
            // from the missing-fields warning further down.
            if (!comparison.complete) {
                Text(
                    stringResource(R.string.payroll_pair_missing),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // A present document whose net is null still prints its line with a dash. An absent
            // document prints no line at all.
            val expectedNet = comparison.prepayroll?.net?.toPlainString() ?: "—"
            if (comparison.prepayroll != null) {
                Text(stringResource(R.string.payroll_expected_net, expectedNet))
            }
            val receivedNet = comparison.payslip?.net?.toPlainString() ?: "—"
            if (comparison.payslip != null) {
                Text(stringResource(R.string.payroll_final_net, receivedNet))
            }
            comparison.netDifference?.let {
                // Only a negative difference uses the error colour; zero and positive differences
                // use the primary colour.
                val color = if (it.signum() < 0) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.primary
                }
                Text(stringResource(R.string.payroll_net_difference, it.toPlainString()), color = color)
            }
            comparison.grossDifference?.let {
                Text(stringResource(R.string.payroll_gross_difference, it.toPlainString()))
            }
            // An absent document counts as complete here, because its null missing list makes the
            // comparison with false unequal. Only a present document with missing entries triggers
            // the warning.
            val complete = comparison.prepayroll?.missing?.isEmpty() != false &&
                comparison.payslip?.missing?.isEmpty() != false
            if (!complete) {
                Text(
                    stringResource(R.string.payroll_incomplete),
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}

@Composable
fun PayrollCard(detection: PayrollDetection) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Any type other than PAYSLIP gets the prepayroll title.
            val title = if (detection.type == PayrollDocumentType.PAYSLIP) {
                stringResource(R.string.payroll_payslip)
            } else {
                stringResource(R.string.payroll_prepayroll)
            }
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(detection.period ?: stringResource(R.string.payroll_period_missing))
            Text(stringResource(R.string.payroll_gross, detection.gross?.toPlainString() ?: "—"))
            Text(stringResource(R.string.payroll_net, detection.net?.toPlainString() ?: "—"))
            Text(stringResource(R.string.payroll_tax, detection.incomeTax?.toPlainString() ?: "—"))
            Text(stringResource(R.string.payroll_social, detection.socialSecurity?.toPlainString() ?: "—"))
            // Only the fact that something is missing is shown, not which fields.
            if (detection.missing.isNotEmpty()) {
                Text(
                    stringResource(R.string.payroll_incomplete),
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}
