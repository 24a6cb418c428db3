/*
 * Stores account key strings by account UID; load may return null.
 */
package com.welvinix.core.security

interface AccountSyncKeyStore {
    fun load(accountUID: String): String?
    fun save(accountUID: String, accountKey: String)
    fun remove(accountUID: String)
}
