package com.welvinix.feature.payroll

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

/**
 * Conteúdo da LazyColumn da tela de folha de pagamento.
 */
private fun LazyListScope.payrollScreenContent(
    state: PayrollState,
    onReviewChanged: (PayrollDetection) -> Unit,
    onCancel: () -> Unit,
    onSave: () -> Unit,
    onChoosePayslip: () -> Unit,
    onChoosePrepayroll: () -> Unit,
) {
    item {
        PayrollHeader(
            subtitle = "Guarde o e-mail mensal da UAI/MASIE para comparar pago com calculado.",
        )
    }
    state.rosterSummary
        ?.takeIf {
            // An all-zero summary is hidden; any positive counter shows the card.
            it.operatedBlockMinutes > 0 ||
                it.positioningBlockMinutes > 0 ||
                it.plannedImaginarias > 0 ||
                it.unpaidReserves > 0
        }
        ?.let { summary -> item { RosterSummaryCard(summary) } }
    if (state.busy) item { LoadingRow("Processando PDF e reconciliando com o roster...") }
    if (state.error) {
        item { StateCard(StateKind.ERROR, "Não foi possível processar o documento.", "Confira o PDF e tente novamente.") }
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
    val comparisons = comparePayroll(state.items.map { it.detection })
    // No title without comparisons, so an empty section never shows.
    if (comparisons.isNotEmpty()) {
        item { PayrollSectionTitle("Comparativo com a escala") }
    }
    // Keys must be unique across the whole LazyColumn, so payrollComparisonKey and itemKey must
    // not collide; Compose throws on a duplicate key.
    items(
        items = comparisons,
        key = { comparison -> payrollComparisonKey(comparison) },
    ) { comparison ->
        PayrollComparisonCard(comparison)
    }
    // Same test as the filter below, so the title appears only when that list is non-empty.
    if (state.items.any { it.detection.period == null }) {
        item { PayrollSectionTitle("Documentos representativos") }
    }
    val representativeItems = state.items.filter { it.detection.period == null }
    items(
        items = representativeItems,
        key = { item -> itemKey(item) },
    ) { item ->
        PayrollCard(item.detection)
    }
}
