/*
 * Stores the last account UID; passing null removes the key, and the collector then reports it as
 * null.
 */
package com.welvinix.core.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.updateAccountUid(uid: String?) {
    if (uid == null) remove(DevicePreferencesRepository.LAST_ACCOUNT_UID)
    else this[DevicePreferencesRepository.LAST_ACCOUNT_UID] = uid
}
