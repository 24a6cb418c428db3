/*
 * Holds one family sharing grant as a serializable record linking an owner to a family member,
 * with status, timestamps, optional shared data and an optional access code.
 */
package com.welvinix.core.network

import com.welvinix.core.model.contracts.FamilyAccessCodeV1
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Properties without defaults must be present when decoding, or kotlinx.serialization throws; the
 * rest fall back to their defaults.
 */
@Serializable
data class FamilyGrant(
    val ownerUid: String,
    val ownerEmail: String = "",
    val ownerDisplayName: String = "",
    val ownerRole: String = "",
    val familyUid: String,
    val recipientDisplayName: String = "",
    val recipientRole: String = "",
    val requestId: String,
    val status: String,
    val sharedData: JsonObject? = null,
    val createdAt: String,
    val updatedAt: String,
    val revokedAt: String = "",
    val accessCode: FamilyAccessCodeV1? = null,
)
