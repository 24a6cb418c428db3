/*
 * Persistence contract for one StoredSessionSecrets value; load may return null.
 */
package com.welvinix.core.security

interface SessionSecretStore {
    fun load(): StoredSessionSecrets?

    fun save(session: StoredSessionSecrets)

    fun clear()
}
