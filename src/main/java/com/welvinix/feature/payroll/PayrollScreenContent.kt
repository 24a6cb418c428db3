/*
 * Adds the payroll screen's rows to a lazy list in a fixed order, all from one PayrollState:
 * header, roster summary, loading and error rows, the pending review, the file chooser,
 * comparisons, then items without a period. The callbacks are only passed on to child composables,
 * so state changes happen in the caller.
 */
package com.welvinix.feature.payroll

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.res.stringResource

/**
 * Conteúdo da LazyColumn da tela de folha de pagamento.
 */
internal fun LazyListScope.payrollScreenItems(
    state: PayrollState,
    onReviewChanged: (PayrollDetection) -> Unit,
    onCancel: () -> Unit,
    onSave: () -> Unit,
    onChoosePayslip: () -> Unit,
    onChoosePrepayroll: () -> Unit,
) {
    item {
        PayrollHeader(
            subtitle = stringResource(R.string.payroll_explanation),
        )
    }
    state.rosterSummary
        ?.takeIf {
            // The roster card appears only if at least one of these four counters is positive, so
            // an all-zero summary is treated like a null one.
            it.operatedBlockMinutes > 0 ||
                it.positioningBlockMinutes > 0 ||
                it.plannedImaginarias > 0 ||
                it.unpaidReserves > 0
        }
        ?.let { summary -> item { RosterPayrollCard(summary) } }
    if (state.busy) item { LoadingRow(stringResource(R.string.payroll_loading)) }
    // Busy and failed are checked separately, so both rows can appear together.
    if (state.failed) {
        item { StateCard(StateKind.ERROR, stringResource(R.string.payroll_error), stringResource(R.string.payroll_missing)) }
    }
    state.review?.let { review ->
        item {
            ReviewCard(
                detection = review,
                onConfirm = onReviewChanged,
                onCancel = onCancel,
                onSave = onSave,
            )
        }
    }
    item {
        PayrollChooser(
            loading = state.busy,
            onPayslip = onChoosePayslip,
            onPrepayroll = onChoosePrepayroll,
        )
    }
    // Comparisons are rebuilt from every item's detection whenever this scope runs.
    val comparisons = comparePayroll(state.items.map { it.detection })
    if (comparisons.isNotEmpty()) {
        item { PayrollSectionTitle(stringResource(R.string.payroll_comparisons)) }
    }
    // Keys must be unique within the lazy list, because Compose rejects duplicate keys.
    items(
        items = comparisons,
        key = { comparison -> payrollComparisonKey(comparison) },
    ) { comparison ->
        PayrollComparisonCard(comparison)
    }
    // This matches the filter below, so the title appears only when at least one card follows it.
    if (state.items.any { it.detection.period == null }) {
        item { PayrollSectionTitle(stringResource(R.string.payroll_unclassified)) }
    }
    val representativeItems = state.items.filter { it.detection.period == null }
    items(
        items = representativeItems,
        key = { item -> itemKey(item) },
    ) { item ->
        PayrollCard(item.detection)
    }
}
