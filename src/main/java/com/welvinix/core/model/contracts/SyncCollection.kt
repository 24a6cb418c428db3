/*
 * Serializable list of sync records tagged with a revision number.
 */
package com.welvinix.core.model.contracts

import kotlinx.serialization.Serializable

@Serializable
data class SyncCollection(
    val revision: Long,
    val records: List<SyncRecord>,
) {
    init {
        // Zero is allowed; a negative revision throws IllegalArgumentException.
        require(revision >= 0L)
    }
}
