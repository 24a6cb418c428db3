/*
 * Carries a push's status string and the revision it reports.
 */
package com.welvinix.core.data.sync

data class PushResult(
    val status: String,
    val revision: Long,
)
