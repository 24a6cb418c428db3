/*
 * Editable entry draft: suggestions and signature default to empty, and simulator defaults to
 * false.
 */
package com.welvinix.feature.logbook

data class LogbookEditor(
    val fields: Map<LogbookField, String>,
    val simulator: Boolean = false,
    val suggestions: Map<LogbookField, List<String>> = emptyMap(),
    val signature: List<SignaturePoint> = emptyList(),
)
