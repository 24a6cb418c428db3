/*
 * After the device finishes booting, the receiver reads the stored document-metadata snapshot on a
 * background thread. It rebuilds `PersonalDocumentItem` values from each row's JSON payload and
 * hands them to `DocumentExpiryScheduler`. `goAsync` keeps the broadcast pending until that work
 * ends, and the `finally` block releases it even if reading or scheduling throws.
 */
package com.welvinix.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.feature.documents.PersonalDocumentItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.time.LocalDate

/**
 * Re-schedules document expiry notifications after the device has booted,
 * from the document metadata kept in the local-only store.
 */
class DocumentExpiryBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any broadcast other than boot completion returns before `goAsync`, so nothing is left
        // pending.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val pendingResult = goAsync()
        Thread {
            try {
                // The database read blocks only this spawned thread, not the receiver's calling
                // thread.
                val rows = runBlocking(Dispatchers.IO) {
                    MiPrograDatabase.create(context).localOnlyDao()
                        .categorySnapshot("personal-document-metadata-v1")
                }
                // A row with invalid JSON, no title or an unparseable `expiresAt` is dropped
                // rather than aborting the rest. A missing `documentClass` becomes an empty
                // string, and a missing or null `expiresAt` becomes null.
                val items = rows.mapNotNull { record ->
                    runCatching {
                        val fields = Json.parseToJsonElement(record.payloadJson).jsonObject
                        PersonalDocumentItem(
                            id = record.localID,
                            title = fields.getValue("title").jsonPrimitive.content,
                            documentClass = fields["documentClass"]?.jsonPrimitive?.content ?: "",
                            expiresAt = fields["expiresAt"]?.jsonPrimitive?.contentOrNull
                                ?.let(LocalDate::parse),
                        )
                    }.getOrNull()
                }
                DocumentExpiryScheduler.schedule(context, items)
            } finally {
                pendingResult.finish()
            }
        }.start()
    }
}
