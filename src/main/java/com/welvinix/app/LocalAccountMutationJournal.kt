package com.welvinix.app

import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.data.local.SyncOutboxEntity
import com.welvinix.core.data.sync.CanonicalJson
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class LocalAccountMutationJournal(private val database: MiPrograDatabase) {
    suspend fun upsert(recordID: String, entityType: String, payload: JsonObject) =
        add("legacy:upsert", recordID, entityType, payload)

    suspend fun delete(recordID: String, entityType: String) =
        add("legacy:delete", recordID, entityType, buildJsonObject { put("tombstone", true) })

    /**
     * Every call enqueues a new row under a random id, so repeated calls are never merged here.
     * baseRevision is always 0. The "legacy:" operation prefix is what the full-account capture
     * looks for. The hash comes from CanonicalJson, not from the stored toString text.
     */
    private suspend fun add(operation: String, recordID: String, entityType: String, payload: JsonObject) {
        val now = Instant.now().toString()
        database.syncQueueDao().enqueue(
            SyncOutboxEntity(
                idempotencyKey = "journal:${UUID.randomUUID()}",
                operation = operation,
                recordID = recordID,
                entityType = entityType,
                baseRevision = 0,
                recordJson = payload.toString(),
                contentHash = CanonicalJson.sha256(payload),
                createdAt = now,
            ),
        )
    }
}
