package com.welvinix.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Counter that wakes account sync observers; it carries no payload.
 */
object AccountSyncWakeSignals {
    private val mutable = MutableStateFlow(0L)
    val sequence: StateFlow<Long> = mutable.asStateFlow()

    /**
     * Retries compareAndSet so concurrent callers each add one, and every call leaves observers a
     * new value.
     */
    fun signal() {
        while (true) {
            val current = mutable.value
            if (mutable.compareAndSet(current, current + 1L)) break
        }
    }
}
