/*
 * Holds a Drive access token, its granted scopes and an optional expiry, and rejects malformed
 * tokens.
 */
package com.welvinix.core.network.drive

import java.time.Instant

class GoogleDriveAccessGrant(
  accessToken: String,
  grantedScopes: Collection<String>,
  val expiresAt: Instant? = null,
) {
  val accessToken: String = accessToken
  val grantedScopes: Set<String> = GoogleDriveAuthorizationContract.validate(grantedScopes)

  /**
   * This runs after grantedScopes is validated, so a grant that fails both checks reports the
   * missing scope first.
   */
  init {
    require(accessToken.length <= 8192 && TOKEN.matches(accessToken)) { "drive/invalid-access-token" }
  }

  /**
   * Hides the token so that logging a grant does not expose it.
   */
  override fun toString(): String = "GoogleDriveAccessGrant(<redacted>)"

  private companion object {
    val TOKEN = Regex("^[A-Za-z0-9._~+/-]+=*$")
  }
}
