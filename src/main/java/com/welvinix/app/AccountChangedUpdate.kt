package com.welvinix.app

/**
 * Nếu có UID mới thì bind pending onboarding vào UID đó trước, rồi mới cập nhật UID hiện tại.
 */
suspend fun MainState.accountChangedUpdate(uid: String?) {
    // A null UID skips binding but still clears the stored UID.
    uid?.let { preferences.bindPendingOnboardingBase(it) }
    preferences.updateAccountUID(uid)
}
