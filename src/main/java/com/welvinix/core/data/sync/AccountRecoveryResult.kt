/*
 * Carries restored and preserved item counts, plus an already-recovered flag.
 */
package com.welvinix.core.data.sync

data class AccountRecoveryResult(val restored: Int, val preserved: Int, val alreadyRecovered: Boolean)
