package com.welvinix.app

/**
 * With a new UID, the pending onboarding is bound to that UID first, then the current UID is updated.
 */
suspend fun MainState.accountChangedUpdate(uid: String?) {
    // A null UID skips binding but still clears the stored UID.
    uid?.let { preferences.bindPendingOnboardingBase(it) }
    preferences.updateAccountUID(uid)
}
