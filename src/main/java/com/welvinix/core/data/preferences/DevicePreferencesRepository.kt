/*
 * Persists device-local settings in one Preferences DataStore and exposes them through values,
 * which is built from the store's data flow. Every write runs as a single store.edit transaction.
 * The pending onboarding base follows a sequence. markOnboardingComplete stores the base, with an
 * owner only when one is known. bindPendingOnboardingBase then gives an unowned base to the
 * signed-in uid. clearPendingOnboardingBase or clearDeletedAccount removes it.
 */
package com.welvinix.core.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.welvinix.core.model.CrewToolsDraft
import com.welvinix.core.model.PilotProfessionalRank
import com.welvinix.core.model.UserRole
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.Json

/**
 * The delegate yields one DataStore per process for this file name, and create reaches it through
 * applicationContext so that every repository shares that instance.
 */
private val Context.devicePreferencesStore: DataStore<Preferences> by preferencesDataStore(
    name = "mi_progra_device_preferences"
)

// Resolves the enum constant with this name, or null when none matches.
private inline fun <reified T : Enum<T>> String.toEnumOrNull(): T? =
    runCatching { enumValueOf<T>(this) }.getOrNull()

/**
 * Device-only settings: nothing here is synchronized with the account.
 */
class DevicePreferencesRepository private constructor(
    private val store: DataStore<Preferences>,
) {
    // Built once per repository from store.data together with this repository.
    val values: Flow<DevicePreferences> = DevicePreferencesMapFlow(store.data, this)

    // Each setter applies its change inside store.edit, which serializes concurrent writers and
    // suspends until the change is persisted.
    suspend fun updateAppearance(value: String) {
        store.edit { it.updateAppearance(value) }
    }

    suspend fun updateDeviceLock(enabled: Boolean) {
        store.edit { it.updateDeviceLock(enabled) }
    }

    suspend fun updateFlightDocumentRecipients(values: List<String>) {
        store.edit { it.updateFlightDocumentRecipients(values) }
    }

    suspend fun updateFlightDocumentFolder(uri: String?) {
        store.edit { it.updateFlightDocumentFolder(uri) }
    }

    suspend fun updateCrewTools(draft: CrewToolsDraft) {
        store.edit { it.updateCrewTools(draft) }
    }

    suspend fun restartOnboarding() {
        store.edit { it.restartOnboarding() }
    }

    suspend fun updateAccountUID(uid: String?) {
        store.edit { it.updateAccountUid(uid) }
    }

    /**
     * A base chosen before sign-in stays pending, owned by ownerUID when one is known, until it is
     * applied to that account's profile.
     */
    suspend fun markOnboardingComplete(
        role: UserRole,
        rank: PilotProfessionalRank?,
        ownerUID: String?,
        base: String?,
    ) {
        store.edit {
            it[ONBOARDING_COMPLETE] = true
            it[SELECTED_ROLE] = role.name
            // A null rank removes the stored one, so a rank from an earlier onboarding does not
            // survive a later role that has none.
            if (rank == null) it.remove(PILOT_RANK) else it[PILOT_RANK] = rank.name
            if (base == null) it.remove(ONBOARDING_BASE) else it[ONBOARDING_BASE] = base
            // An owner is kept only alongside a base. If base is B and ownerUID is null, B is
            // stored unowned and waits for bindPendingOnboardingBase. If base is null, any old
            // owner is dropped as well.
            if (base == null || ownerUID == null) it.remove(ONBOARDING_BASE_OWNER)
            else it[ONBOARDING_BASE_OWNER] = ownerUID
        }
    }

    /**
     * Gives a pending base without an owner to uid; a base already owned is left alone.
     */
    suspend fun bindPendingOnboardingBase(uid: String) {
        store.edit {
            // For example, if base B is owned by u1 and u2 binds, B stays with u1. If there is no
            // base, nothing is written.
            if (it[ONBOARDING_BASE] != null && it[ONBOARDING_BASE_OWNER] == null) {
                it[ONBOARDING_BASE_OWNER] = uid
            }
        }
    }

    /**
     * Clears the pending base only while both the owner and the base still match.
     */
    suspend fun clearPendingOnboardingBase(uid: String, base: String) {
        store.edit {
            // Checking both values keeps a base that was re-chosen or rebound after the caller
            // read it.
            if (it[ONBOARDING_BASE_OWNER] == uid && it[ONBOARDING_BASE] == base) {
                it.remove(ONBOARDING_BASE)
                it.remove(ONBOARDING_BASE_OWNER)
            }
        }
    }

    // Only the account link and the pending base are removed. Onboarding state, role, rank and
    // display settings stay on the device.
    suspend fun clearDeletedAccount() {
        store.edit {
            it.remove(LAST_ACCOUNT_UID)
            it.remove(ONBOARDING_BASE)
            it.remove(ONBOARDING_BASE_OWNER)
        }
    }

    companion object {
        /**
         * These key names are what is stored on disk, so renaming one leaves existing values
         * unread under the new key.
         */
        val DEVICE_LOCK = booleanPreferencesKey("device_lock_enabled")
        val APPEARANCE = stringPreferencesKey("appearance")
        val FLIGHT_DOCUMENT_RECIPIENTS = stringPreferencesKey("flight_document_recipients")
        val FLIGHT_DOCUMENT_FOLDER_URI = stringPreferencesKey("flight_document_folder_uri")
        val ONBOARDING_COMPLETE = booleanPreferencesKey("onboarding_complete")
        val LAST_ACCOUNT_UID = stringPreferencesKey("last_account_uid")
        val SELECTED_ROLE = stringPreferencesKey("selected_role")
        val PILOT_RANK = stringPreferencesKey("pilot_rank")
        val ONBOARDING_BASE = stringPreferencesKey("pending_onboarding_base")
        val ONBOARDING_BASE_OWNER = stringPreferencesKey("pending_onboarding_base_owner_uid")
        val CREW_TOOLS = stringPreferencesKey("crew_tools_draft")

        val draftJson: Json = Json

        fun create(context: Context): DevicePreferencesRepository =
            DevicePreferencesRepository(context.applicationContext.devicePreferencesStore)
    }
}
