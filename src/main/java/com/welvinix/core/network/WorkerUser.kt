/*
 * Holds a serializable worker account identity with its sign-in provider and anonymous flag.
 */
package com.welvinix.core.network

import kotlinx.serialization.Serializable

@Serializable
data class WorkerUser(
    val uid: String,
    val email: String,
    val name: String = "",
    val provider: String = "password",
    val isAnonymous: Boolean = false,
)
