/*
 * Holds a passkeys flag and optional minimum iOS and Android versions, which default to null when
 * absent.
 */
package com.welvinix.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PasskeyCapabilities(
    val passkeys: Boolean,
    val minimumIOSVersion: Int? = null,
    val minimumAndroidVersion: Int? = null
)
