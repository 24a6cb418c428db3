/*
 * Requires the Drive app data scope among the granted scopes, treating null as empty and
 * collapsing duplicates into a set.
 */
package com.welvinix.core.network.drive

object GoogleDriveAuthorizationContract {
  const val PRIVATE_APP_DATA_SCOPE = "https://www.googleapis.com/auth/drive.appdata"

  fun validate(scopes: Collection<String>?): Set<String> {
    val granted = scopes.orEmpty().toSet()
    require(PRIVATE_APP_DATA_SCOPE in granted) {
      "drive/missing-private-app-data-scope"
    }
    return granted
  }
}
