/*
 * Pairs a revocation status string with a family UID, as a value that kotlinx.serialization can
 * encode and decode.
 */
package com.welvinix.core.network

import kotlinx.serialization.Serializable

@Serializable
data class FamilyRevocation(val status: String, val familyUid: String)
