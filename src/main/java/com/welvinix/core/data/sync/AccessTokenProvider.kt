/*
 * Supplies an access token that is ready to use, through a suspending call.
 */
package com.welvinix.core.data.sync

interface AccessTokenProvider {
    suspend fun validAccessToken(): String
}
