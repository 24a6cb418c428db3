/*
 * Serializable status-and-key pair; decoding fails if either field is absent.
 */
package com.welvinix.core.network

import kotlinx.serialization.Serializable

@Serializable
public data class AccountSyncKey(
    public val status: String,
    public val key: String,
)
