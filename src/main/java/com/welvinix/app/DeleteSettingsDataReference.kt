/*
 * A suspending function that passes a SettingsDeletionScope to MainState.deleteSettingsData and
 * returns that call's Int result.
 */
package com.welvinix.app

class DeleteSettingsDataReference(private val receiver: MainState) : suspend (SettingsDeletionScope) -> Int {

    override suspend fun invoke(scope: SettingsDeletionScope): Int = receiver.deleteSettingsData(scope)
}
