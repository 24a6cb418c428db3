/*
 * Immutable state: document items, optional review draft, busy and error flags.
 */
package com.welvinix.feature.documents

data class DocumentsState(
    val items: List<PersonalDocumentItem> = emptyList(),
    val review: DocumentReviewDraft? = null,
    val busy: Boolean = false,
    val error: Boolean = false,
)
