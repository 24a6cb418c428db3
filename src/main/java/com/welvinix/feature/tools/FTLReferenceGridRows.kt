/*
 * Builds string cells for FTL table rows: the interval first, then each value, with nulls shown as
 * NA.
 */
package com.welvinix.feature.tools

import com.welvinix.core.domain.tools.FTLNumericTableRow
import java.util.Locale

internal object FTLReferenceGridRows {
    /**
     * For example, 125 minutes gives 02:05; Locale.ROOT keeps the digits ASCII.
     */
    fun duration(row: FTLNumericTableRow): List<String> =
        listOf(row.interval) + row.minutes.map { value ->
            value?.let { String.format(Locale.ROOT, "%02d:%02d", it / 60, it % 60) } ?: "NA"
        }

    fun minutes(row: FTLNumericTableRow): List<String> =
        listOf(row.interval) + row.minutes.map { value -> value?.toString() ?: "NA" }
}
