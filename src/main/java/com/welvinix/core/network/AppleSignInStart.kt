/*
 * Serializable authorization URL and expiry, both kept as unparsed strings.
 */
package com.welvinix.core.network

import kotlinx.serialization.Serializable

@Serializable
public data class AppleSignInStart(
    public val authorizationUrl: String,
    public val expiresAt: String,
)
