/*
 * Serializable result whose only field is a status string.
 */
package com.welvinix.core.network

import kotlinx.serialization.Serializable

@Serializable
data class AccountDeletionResult(
    val status: String,
)
