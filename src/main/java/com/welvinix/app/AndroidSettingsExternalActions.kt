/*
 * Bundles the callbacks a settings screen calls to act outside itself: saving profile, privacy and
 * flight document choices, changing appearance or device lock, deleting data or the account, and
 * opening pages or system settings.
 */
package com.welvinix.app

/**
 * Entries marked suspend must be called from a coroutine; most return a Boolean result, while
 * deleteData returns an Int.
 */
internal data class AndroidSettingsExternalActions(
    val saveProfile: suspend (String, String?) -> Boolean,
    val savePrivacy: suspend (AndroidPrivacySettings) -> Boolean,
    val setAppearance: (String) -> Unit,
    val setDeviceLock: (Boolean) -> Unit,
    val saveFlightDocumentRecipients: suspend (List<String>) -> Boolean,
    val saveFlightDocumentFolder: suspend (String?) -> Boolean,
    val deleteData: suspend (SettingsDeletionScope) -> Int,
    val deleteAccount: suspend () -> Unit,
    val openWebPage: (String) -> Unit,
    val openNotificationSettings: () -> Unit,
    val refreshWidget: () -> Unit,
)
