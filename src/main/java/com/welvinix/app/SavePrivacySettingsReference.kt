/*
 * Suspends while the held MainState saves the given privacy settings.
 */
package com.welvinix.app

internal class SavePrivacySettingsReference(
    private val receiver: MainState,
) {
    suspend operator fun invoke(settings: AndroidPrivacySettings) = receiver.savePrivacySettings(settings)
}
