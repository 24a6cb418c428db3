/*
 * Runs a sync pull one call at a time under a mutex and publishes its outcome as an
 * AccountSyncNotice StateFlow. Each run shows Loading, then ends as Recovered, Idle or Failed, and
 * a cancellation restores the prior notice. The running flag makes dismiss a no-op while a run is
 * in progress.
 */
package com.welvinix.app

import com.welvinix.core.data.sync.PullResult
import com.welvinix.core.data.sync.UnsupportedRecoveryFormat
import com.welvinix.core.network.WorkerApiException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountSyncFeedback {
    private val mutableState = MutableStateFlow<AccountSyncNotice>(AccountSyncNotice.Idle)
    private val mutex = Mutex()
    /**
     * Written only inside the lock, while dismiss reads it without locking.
     */
    private var running = false

    val state: StateFlow<AccountSyncNotice> = mutableState.asStateFlow()

    fun dismiss() {
        if (!running) mutableState.value = AccountSyncNotice.Idle
    }

    suspend fun run(operation: suspend () -> PullResult?) {
        mutex.withLock {
            running = true
            val previous = mutableState.value
            mutableState.value = AccountSyncNotice.Loading
            try {
                mutableState.value = when (val result = operation()) {
                    is PullResult.LegacyRecovered ->
                        if (result.result.alreadyRecovered) {
                            // An already-recovered pull keeps a prior Recovered notice and its
                            // counts. Any other prior notice becomes Idle.
                            previous.takeIf { it is AccountSyncNotice.Recovered } ?: AccountSyncNotice.Idle
                        } else {
                            AccountSyncNotice.Recovered(result.calendarCount, result.logbookCount)
                        }
                    else -> AccountSyncNotice.Idle
                }
            } catch (error: CancellationException) {
                // Restores the prior notice and rethrows so the cancellation propagates. This
                // catch must come before the Exception one.
                mutableState.value = previous
                throw error
            } catch (error: Exception) {
                // The flags are set independently, so a 404 WorkerApiException with code
                // http/not-found sets serviceUnavailable regardless of the other two checks.
                mutableState.value = AccountSyncNotice.Failed(
                    unsupported = error is UnsupportedRecoveryFormat,
                    initialMasterRequired = when (error.message) {
                        "full-snapshot/initial-master-required",
                        "full-snapshot/local-changes-before-first-recovery" -> true
                        else -> false
                    },
                    serviceUnavailable = error is WorkerApiException &&
                        error.status == 404 &&
                        error.code == "http/not-found",
                )
            } finally {
                // Cleared in finally so dismiss works again after success, failure or
                // cancellation.
                running = false
            }
        }
    }
}
