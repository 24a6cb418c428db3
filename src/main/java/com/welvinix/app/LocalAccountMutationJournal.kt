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
        add("upsert", recordID, entityType, payload)

    suspend fun delete(recordID: String, entityType: String) =
        add("delete", recordID, entityType, buildJsonObject { put("tombstone", true) })

    /**
     * Every call enqueues a new row under a random id, so repeated calls are never merged here.
     * baseVersion is always 0. The hash comes from CanonicalJson, not from the stored toString
     * text.
     */
    private suspend fun add(operation: String, recordID: String, entityType: String, payload: JsonObject) {
        val now = Instant.now().toString()
        database.syncQueueDao().enqueue(
            SyncOutboxEntity(
                id = "journal:${UUID.randomUUID()}",
                operation = operation,
                recordId = recordID,
                entityType = entityType,
                baseVersion = 0,
                payload = payload.toString(),
                payloadHash = CanonicalJson.sha256(payload),
                createdAt = now,
            ),
        )
    }
}
