/*
 * One text table row: a condition and a requirement, each paired with an English version.
 */
package com.welvinix.core.domain.tools

data class FTLTextTableRow(
    val condition: String,
    val requirement: String,
    val conditionEnglish: String,
    val requirementEnglish: String
)
