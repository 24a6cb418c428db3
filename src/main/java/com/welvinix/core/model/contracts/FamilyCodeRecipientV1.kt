/*
 * Serializable record of one recipient, with every field kept as a plain string.
 */
package com.welvinix.core.model.contracts

import kotlinx.serialization.Serializable

@Serializable
data class FamilyCodeRecipientV1(
    val uid: String,
    val displayName: String,
    val role: String,
    val redeemedAt: String,
)
