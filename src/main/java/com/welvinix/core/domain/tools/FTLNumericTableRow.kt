/*
 * Pairs an interval label string with a list of nullable minute values.
 */
package com.welvinix.core.domain.tools

data class FTLNumericTableRow(
    val interval: String,
    val minutes: List<Int?>
)
