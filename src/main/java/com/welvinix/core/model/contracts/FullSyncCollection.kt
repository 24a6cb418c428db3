/*
 * Serializable snapshot pairing a revision number with its full-sync records.
 */
package com.welvinix.core.model.contracts

import kotlinx.serialization.Serializable

@Serializable
data class FullSyncCollection(val revision: Long, val records: List<FullSyncRecord>)
