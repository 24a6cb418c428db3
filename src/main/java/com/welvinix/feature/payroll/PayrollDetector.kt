package com.welvinix.feature.payroll

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

/** Localized heuristics. | Detector heurístico localizado. */
object PayrollDetector {
    /**
     * Matches grouped amounts with a comma decimal, like "1.234,56" or "1 234,56", grouped ones
     * with a point decimal, like "1,234.56", or ungrouped ones with two decimals, like "1234.56".
     * The lookarounds stop a match from starting or ending inside a longer digit run.
     */
    private val amount = Regex("(?<!\\d)(-?\\d{1,3}(?:[. ]\\d{3})*(?:,\\d{2})|-?\\d{1,3}(?:,\\d{3})+(?:\\.\\d{2})|-?\\d+(?:[.,]\\d{2}))(?!\\d)")
    private val period = Regex("\\b(0?[1-9]|1[0-2])[/.-](20\\d{2})\\b|\\b(20\\d{2})[/.-](0?[1-9]|1[0-2])\\b")

    fun detect(text: String, requestedType: PayrollDocumentType): PayrollDetection {
        // Lines are lowercased, so every label must be written in lowercase.
        val lines = text.lines().map { it.trim().lowercase(Locale.ROOT) }.filter { it.isNotBlank() }
        // Only the first date in the text is used, either month/year or year/month.
        val match = period.find(text)
        val yyyyMm = match?.groupValues?.let {
            if (it[1].isNotBlank()) String.format(Locale.ROOT, "%04d-%02d", it[2].toInt(), it[1].toInt())
            else String.format(Locale.ROOT, "%04d-%02d", it[3].toInt(), it[4].toInt())
        }
        return PayrollDetection(
            requestedType,
            yyyyMm,
            detectValue(lines, "total devengado", "total accrued", "gross pay", "bruto total"),
            detectValue(lines, "liquido a percibir", "líquido a percibir", "net pay", "neto a percibir"),
            detectValue(lines, "irpf", "income tax", "withholding tax"),
            detectValue(lines, "seguridad social", "social security", "contingencias comunes")
        )
    }

    private fun detectValue(lines: List<String>, vararg labels: String): BigDecimal? {
        lines.forEach { line ->
            if (labels.any(line::contains)) amount.findAll(line).lastOrNull()?.value?.let { return money(it) }
        }
        return null
    }

    private fun money(raw: String): BigDecimal {
        val normalized = raw.replace(" ", "").let {
            when {
                // With a point after the last comma, commas are thousand separators: "1,234.56"
                // becomes "1234.56".
                it.lastIndexOf('.') > it.lastIndexOf(',') -> it.replace(",", "")
                // With a comma present, dots are thousand separators: "1.234,56" becomes "1234.56".
                "," in it -> it.replace(".", "").replace(',', '.')
                else -> it
            }
        }
        return BigDecimal(normalized).setScale(2, RoundingMode.HALF_UP)
    }
}
