/*
 * Immutable document entry; class defaults to empty text, expiry to none.
 */
package com.welvinix.feature.documents

import java.time.LocalDate

data class PersonalDocumentItem(
    val id: String,
    val title: String,
    val documentClass: String = "",
    val expiresAt: LocalDate? = null,
)
