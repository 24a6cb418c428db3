package com.welvinix.feature.payroll

import java.math.BigDecimal

/**
 * I dati strutturati estratti da un documento retributivo riconosciuto.
 *
 * Tutti i campi numerici sono [BigDecimal]; i campi non trovati restano `null`.
 */
data class PayrollDetection(
    val type: PayrollDocumentType,
    val period: String? = null,
    val gross: BigDecimal? = null,
    val net: BigDecimal? = null,
    val incomeTax: BigDecimal? = null,
    val socialSecurity: BigDecimal? = null,
) {
    /** Campi attesi ma non trovati. */
    val missing: List<String>
        get() = buildList {
            // Names follow declaration order. type is never listed because it is non-null. An
            // empty list means every field was found.
            if (period == null) add("period")
            if (gross == null) add("gross")
            if (net == null) add("net")
            if (incomeTax == null) add("incomeTax")
            if (socialSecurity == null) add("socialSecurity")
        }
}
