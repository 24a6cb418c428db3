/*
 * Fills in the home base airport on the local profile during onboarding. In one Room transaction
 * it requires this owner alone to hold the account head and exactly one live profile record
 * matching the local row; otherwise it returns WAITING_FOR_PROFILE. A non-blank baseIATA is never
 * overwritten. A write bumps the revision, timestamp and hash, then journals the change inside the
 * same transaction.
 */
package com.welvinix.app

import androidx.room.withTransaction
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.data.sync.CanonicalJson
import com.welvinix.core.model.AirportInput
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class OnboardingBaseProfileRepository(private val database: MiPrograDatabase) {
    suspend fun apply(ownerUID: String, code: String): OnboardingBaseResult {
        return database.withTransaction {
            val requestedCode = AirportInput(code)
            // A blank or malformed code throws IllegalArgumentException before any read, which
            // aborts the transaction.
            require(requestedCode.code.isNotBlank() && !requestedCode.isMalformed)
            val dao = database.fullAccountDao()
            if (dao.head(ownerUID) == null || dao.otherHeadOwner(ownerUID) != null) {
                return@withTransaction OnboardingBaseResult.WAITING_FOR_PROFILE
            }
            // Only proceed when exactly one live profile record exists.
            val projected = dao.records(ownerUID)
                .singleOrNull { it.collectionKind == "profile" && !it.tombstone }
                ?: return@withTransaction OnboardingBaseResult.WAITING_FOR_PROFILE
            // The local row must carry the same recordID as the projected record, otherwise the
            // call keeps waiting.
            val local = database.syncRecordDao().profile()
                ?.takeIf { !it.tombstone && it.recordID == projected.recordID }
                ?: return@withTransaction OnboardingBaseResult.WAITING_FOR_PROFILE
            val payload = local.payloadJson
                ?: return@withTransaction OnboardingBaseResult.WAITING_FOR_PROFILE
            val root = Json.parseToJsonElement(payload).jsonObject
            val current = root["baseIATA"]?.jsonPrimitive?.contentOrNull
            if (!current.isNullOrBlank()) return@withTransaction OnboardingBaseResult.PRESERVED_EXISTING
            // Every other payload key is copied unchanged, and only baseIATA is added.
            val payloadObject = JsonObject(root + ("baseIATA" to JsonPrimitive(requestedCode.code)))
            val revision = local.revision + 1
            val updatedAt = Instant.now().toString()
            val payloadJson = payloadObject.toString()
            val hash = CanonicalJson.sha256(payloadObject)
            database.syncRecordDao().upsertProfile(
                local.copy(
                    revision = revision,
                    updatedAt = updatedAt,
                    contentHash = hash,
                    payloadJson = payloadJson,
                ),
            )
            LocalAccountMutationJournal(database)
                .upsert(local.recordID, "profile", payloadObject)
            OnboardingBaseResult.APPLIED
        }
    }
}
