package com.welvinix.app

interface LocalAccountAccess {
    /**
     * Passes a String to operation and returns whatever operation returns.
     */
    suspend fun <T> withLocalAccount(operation: suspend (String) -> T): T

    /**
     * The UID of the signed-in local account; throws like withLocalAccount when there is none.
     */
    suspend fun subject(): String = withLocalAccount { it }
}
