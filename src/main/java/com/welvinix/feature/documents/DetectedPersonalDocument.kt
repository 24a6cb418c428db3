/*
 * Holds what detection extracted from one document's text, with review flagged by default.
 */
package com.welvinix.feature.documents

import java.time.LocalDate

data class DetectedPersonalDocument(
    val kind: PersonalDocumentKind,
    val title: String,
    val documentClass: String = "",
    val issuedAt: LocalDate? = null,
    val expiresAt: LocalDate? = null,
    val needsReview: Boolean = true,
)
