/*
 * Serializable start/end pair whose init rejects a start that sorts lexicographically after end.
 */
package com.welvinix.core.model.contracts

import kotlinx.serialization.Serializable

@Serializable
data class ContractDateRange(val start: String, val end: String) {
    init { require(start <= end) }
}
