package com.welvinix.app

interface LocalAccountAccess {
    /**
     * Passes a String to operation and returns whatever operation returns.
     */
    suspend fun <T> withLocalAccount(operation: suspend (String) -> T): T
}
