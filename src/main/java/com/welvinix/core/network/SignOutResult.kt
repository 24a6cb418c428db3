/*
 * Serializable result carrying a single required signedOut boolean flag.
 */
package com.welvinix.core.network

import kotlinx.serialization.Serializable

@Serializable
data class SignOutResult(val signedOut: Boolean)
