/*
 * Identifies one roster delivery by send time and content fingerprint; construction fails with
 * IllegalArgumentException on a blank fingerprint.
 */
package com.welvinix.core.domain.roster

import java.time.Instant

data class RosterRevision(
    val sentAt: Instant?,
    val fingerprint: String,
    val hasDeclaredModifications: Boolean = false,
) {
    init {
        require(fingerprint.isNotBlank())
    }
}
