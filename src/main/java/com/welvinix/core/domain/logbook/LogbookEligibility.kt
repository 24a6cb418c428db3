/*
 * Rejects positioning, ignoring case and padding; a null type counts as eligible.
 */
package com.welvinix.core.domain.logbook

object LogbookEligibility {
    fun includes(operationType: String?): Boolean =
        operationType?.trim().equals("positioning", ignoreCase = true).not()
}
