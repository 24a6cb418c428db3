/*
 * Defines the account sync notice states: idle, loading, recovered with calendar and logbook
 * counts, or failed with reason flags.
 */
package com.welvinix.app

sealed interface AccountSyncNotice {
    data object Idle : AccountSyncNotice
    data object Loading : AccountSyncNotice
    data class Recovered(val calendarCount: Int, val logbookCount: Int) : AccountSyncNotice
    data class Failed(
        val unsupported: Boolean,
        val initialMasterRequired: Boolean = false,
        val serviceUnavailable: Boolean = false,
    ) : AccountSyncNotice
}
