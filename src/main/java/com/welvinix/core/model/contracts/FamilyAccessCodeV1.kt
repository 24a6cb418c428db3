/*
 * Serializable record of a family access code whose constructor throws IllegalArgumentException
 * unless the format tag, schema 1, single use, an 1800-second window and the per-status field
 * rules all hold.
 */
package com.welvinix.core.model.contracts

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Brutally small JSON contract for a 30-minute, one-use family access code.
 */
@Serializable
data class FamilyAccessCodeV1(
    val format: String,
    val schemaVersion: Int,
    val codeID: String,
    val ownerUID: String,
    val ownerDisplayName: String,
    val idempotencyKey: String,
    val createdAt: String,
    val expiresAt: String,
    val singleUse: Boolean,
    val status: String,
    val displayCode: String? = null,
    val recipient: FamilyCodeRecipientV1? = null,
) {
    /**
     * Recomputed on each read by parsing both timestamps as instants, so a malformed timestamp
     * makes construction throw; 10:00:00Z to 10:30:00Z gives 1800.
     */
    val validitySeconds: Long
        get() = Duration.between(
            Instant.parse(createdAt),
            Instant.parse(expiresAt),
        ).seconds

    init {
        require(format == "mi-progra-family-access-code")
        require(schemaVersion == 1)
        require(singleUse)
        // Codes are valid for exactly 30 minutes.
        require(validitySeconds == 1800L)

        // Status decides which optional fields are allowed: an active code needs an
        // eight-character code of uppercase letters or digits and no recipient, and a redeemed one
        // needs a recipient but no code; any unknown status fails.
        when (status) {
            "active" -> {
                require(displayCode != null)
                require(Regex("^[A-Z0-9]{8}$").matches(displayCode))
                require(recipient == null)
            }

            "redeemed" -> {
                require(displayCode == null)
                require(recipient != null)
            }

            "expired",
            "revoked" -> Unit

            else -> throw IllegalArgumentException("Failed requirement.")
        }
    }
}
