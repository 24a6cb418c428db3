/*
 * Holds one upload row's display data and its upload decision; review and replace flags default to
 * off.
 */
package com.welvinix.feature.upload

data class UploadRow(
    val id: String,
    val title: String,
    val period: String,
    val decision: UploadDecision,
    val reviewable: Boolean = false,
    val canReplace: Boolean = false,
    val currentDescription: String = "",
)
