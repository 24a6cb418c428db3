package com.welvinix.feature.payroll

import java.math.BigDecimal

/**
 * Confronto tra il prepayroll e il payslip di uno stesso periodo.
 */
data class PayrollComparison(
    val period: String,
    val prepayroll: PayrollDetection?,
    val payslip: PayrollDetection?,
) {
    /** True quando sono disponibili sia il prepayroll sia il payslip per il periodo. */
    val complete: Boolean get() = prepayroll != null && payslip != null

    /** Differenza netta (payslip - prepayroll); null se manca uno dei due valori. */
    val netDifference: BigDecimal?
        get() {
            // A missing side yields null, not zero. E.g. net 2100.00 - 2000.00 = 100.00.
            val pay = payslip?.net ?: return null
            val pre = prepayroll?.net ?: return null
            return pay.subtract(pre)
        }

    /** Differenza lorda (payslip - prepayroll); null se manca uno dei due valori. */
    val grossDifference: BigDecimal?
        get() {
            // Negative when the payslip gross is below the prepayroll gross.
            val pay = payslip?.gross ?: return null
            val pre = prepayroll?.gross ?: return null
            return pay.subtract(pre)
        }
}
