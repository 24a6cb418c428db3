/*
 * Editable text form of a detected document for review, with dates held as strings.
 */
package com.welvinix.feature.documents

data class DocumentReviewDraft(
    val kind: PersonalDocumentKind,
    val title: String,
    val documentClass: String = "",
    val issuedAt: String = "",
    val expiresAt: String = "",
)
