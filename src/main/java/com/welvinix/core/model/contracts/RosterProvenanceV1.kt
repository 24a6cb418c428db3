/*
 * Provenance record for an imported roster that rejects, with IllegalArgumentException on
 * construction, any wrong format tag or schema version, non-lowercase-hex digest, order below one,
 * or out-of-range date.
 */
package com.welvinix.core.model.contracts

import kotlinx.serialization.Serializable

@Serializable
data class RosterProvenanceV1(
    val format: String,
    val schemaVersion: Int,
    val provenanceID: String,
    val ownerUID: String,
    val sourceDocumentID: String,
    val sourceFileName: String,
    val fileSHA256: String,
    val idempotencyKey: String,
    val parserVersion: String,
    val sourceOrder: Long,
    val importedAt: String,
    val documentIssuedAt: String? = null,
    val coverage: ContractDateRange,
    val authority: RosterAuthorityV1,
) {
    init {
        require(format == "mi-progra-roster-provenance")
        require(schemaVersion == 1)
        // Uppercase hex digits fail the check.
        require(fileSHA256.matches(Regex("^[a-f0-9]{64}$")))
        require(sourceOrder >= 1)
        // Both coverage bounds are inclusive, so a date equal to start or end passes.
        authority.authoritativeDates.forEach { date ->
            require(date >= coverage.start && date <= coverage.end)
        }
    }

    companion object
}
