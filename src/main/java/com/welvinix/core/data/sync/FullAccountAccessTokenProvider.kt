/*
 * Supplies an access token as a string from a suspending call.
 */
package com.welvinix.core.data.sync

interface FullAccountAccessTokenProvider {
    suspend fun validAccessToken(): String
}
