/*
 * Imports a personal document the user picks, reads its text on the device, detects its kind and
 * dates, and keeps a review draft until the user saves or cancels it. select copies the content
 * URI into memory, stages the bytes through PrivateImportSourceStore and publishes a
 * DocumentReviewDraft in state. saveReview commits the staged file and writes a JSON payload row
 * plus a journal entry in one Room transaction. observe decodes this category's rows into items
 * and reschedules expiry reminders on every emission. pendingSource links select, saveReview and
 * cancelReview: a new select discards the previous staged file, and a successful save clears it
 * without discarding.
 */
package com.welvinix.app

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.room.withTransaction
import com.welvinix.core.data.local.LocalOnlyMetadataEntity
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.feature.documents.DocumentDetector
import com.welvinix.feature.documents.DocumentReviewDraft
import com.welvinix.feature.documents.DocumentsState
import com.welvinix.feature.documents.PersonalDocumentItem
import com.welvinix.feature.documents.PersonalDocumentKind
import com.welvinix.feature.documents.R
import com.welvinix.platform.pdf.LocalPdfTextReader
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class DocumentsController internal constructor(context: Context, private val database: MiPrograDatabase) {
    /**
     * The application context is kept so the controller does not hold on to a shorter-lived
     * context such as an Activity.
     */
    private val application: Context = context.applicationContext
    private val dao = database.localOnlyDao()
    private val journal = LocalAccountMutationJournal(database)
    private val sources = PrivateImportSourceStore(application)
    private val reader = LocalPdfTextReader(application, 30)
    private val mutable = MutableStateFlow(DocumentsState())
    /**
     * The staged file that belongs to the current draft, or null when none is staged.
     */
    private var pendingSource: StagedPrivateImport? = null
    val state: StateFlow<DocumentsState> = mutable.asStateFlow()

    /**
     * Suspends for as long as the caller's coroutine runs; collectLatest drops an unfinished pass
     * when newer rows arrive, and rows that fail to decode are skipped rather than ending the
     * flow.
     */
    suspend fun observe() {
        dao.observeCategory(CATEGORY).collectLatest { rows ->
            val items = rows.mapNotNull(::decode)
            mutable.value = mutable.value.copy(items = items)
            // The scheduler gets the full decoded list each time, not only the rows that changed.
            DocumentExpiryScheduler.schedule(application, items)
        }
    }

    suspend fun select(uri: Uri) {
        // A second select while one is running returns without touching state.
        if (mutable.value.busy) return
        mutable.value = mutable.value.copy(busy = true, error = false, review = null)
        try {
            val bytes = withContext(Dispatchers.IO) {
                require(uri.scheme == ContentResolver.SCHEME_CONTENT)
                requireNotNull(application.contentResolver.openInputStream(uri)).use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(16384)
                    while (true) {
                        // read returns -1 at end of stream, which ends the loop.
                        val count = input.read(buffer)
                        if (count < 0) break
                        // Imports are capped at 20 MiB.
                        require(output.size() + count <= 20 * 1024 * 1024)
                        output.write(buffer, 0, count)
                    }
                    output.toByteArray()
                }
            }
            try {
                // Files starting with the PDF signature are read as PDFs, anything else as an image.
                val isPdf = bytes.size >= 5 && bytes.copyOfRange(0, 5).contentEquals("%PDF-".toByteArray(Charsets.UTF_8))
                val text = if (isPdf) reader.read(bytes).text else reader.readImage(bytes).text
                val detected = DocumentDetector.detect(text)
                val metadata = sourceMetadata(uri)
                // The previous staged file is discarded first so picking another file leaves no
                // orphan behind.
                sources.discard(pendingSource)
                pendingSource = sources.stage(bytes, "document", metadata.first, metadata.second)
                mutable.value = mutable.value.copy(
                    review = DocumentReviewDraft(
                        kind = detected.kind, title = application.getString(
                            when (detected.kind) {
                                PersonalDocumentKind.PILOT_LICENSE -> R.string.docs_kind_license
                                PersonalDocumentKind.MEDICAL -> R.string.docs_kind_medical
                                PersonalDocumentKind.TRI_TRE_SFI_SFE -> R.string.docs_kind_instructor
                                PersonalDocumentKind.REVALIDATION -> R.string.docs_kind_revalidation
                                PersonalDocumentKind.PASSPORT -> R.string.docs_kind_passport
                                PersonalDocumentKind.VISA -> R.string.docs_kind_visa
                                PersonalDocumentKind.NATIONAL_ID -> R.string.docs_kind_id
                                PersonalDocumentKind.OTHER -> R.string.docs_kind_other
                            }
                        ), documentClass = detected.documentClass,
                        issuedAt = detected.issuedAt?.toString().orEmpty(),
                        expiresAt = detected.expiresAt?.toString().orEmpty(),
                    )
                )
            } finally {
                // Wipe the plaintext copy of the file from memory.
                bytes.fill(0)
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it stops the coroutine instead of showing up as an
            // import error.
            throw error
        } catch (error: Exception) {
            mutable.value = mutable.value.copy(error = true)
        } finally {
            // busy is cleared on success, failure and cancellation alike.
            mutable.value = mutable.value.copy(busy = false)
        }
    }

    suspend fun saveReview() {
        // Without a draft there is nothing to save.
        val draft = mutable.value.review ?: return
        try {
            // A fresh random ID is used on each save, so every save inserts a new row rather than
            // updating an existing one.
            val localID = "personal-document:${UUID.randomUUID()}"
            // Blank dates mean none was detected and are left out; anything else must be ISO
            // yyyy-MM-dd or parse throws and save ends with error = true. They are parsed before
            // the staged file is committed, so a corrected date can be saved on retry.
            val issuedAt = draft.issuedAt.takeIf { it.isNotBlank() }?.let(LocalDate::parse)
            val expiresAt = draft.expiresAt.takeIf { it.isNotBlank() }?.let(LocalDate::parse)
            // Without a staged file, the payload has no source fields and the row's path column is
            // null.
            val source = pendingSource?.let(sources::commit)
            val payload = buildJsonObject {
                put("title", draft.title)
                put("kind", draft.kind.name); put("documentClass", draft.documentClass)
                issuedAt?.let { put("issuedAt", it.toString()) }
                expiresAt?.let { put("expiresAt", it.toString()) }
                // Stored as false because the user has confirmed the draft by saving it.
                put("needsReview", false)
                source?.let {
                    put("sourceFileID", it.fileID); put("sourceFilename", it.originalFilename)
                    put("sourceMediaType", it.mediaType); put("sourceSHA256", it.plaintextSHA256)
                    put("sourceByteCount", it.byteCount); put("sourceCategory", it.category)
                }
            }
            // The metadata row and its journal entry are written together or not at all.
            database.withTransaction {
                dao.upsert(LocalOnlyMetadataEntity(localID, CATEGORY, Instant.now().toString(), payload.toString(), source?.relativePath))
                journal.upsert(localID, "document.credential", payload)
            }
            // Cleared without discarding because the committed file now belongs to the saved row.
            pendingSource = null
            mutable.value = mutable.value.copy(review = null, error = false)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            mutable.value = mutable.value.copy(error = true)
        }
    }

    fun cancelReview() {
        // Cancelling throws away the staged file along with the draft.
        sources.discard(pendingSource)
        pendingSource = null
        mutable.value = mutable.value.copy(review = null, error = false)
    }

    fun review(value: DocumentReviewDraft) {
        // Edits are ignored while select is running, since select replaces the draft when it
        // finishes.
        if (!mutable.value.busy) mutable.value = mutable.value.copy(review = value, error = false)
    }

    suspend fun delete(id: String) {
        // The item is looked up in the current state so its reminder can be cancelled; an ID not
        // in state does nothing.
        val item = mutable.value.items.firstOrNull { it.id == id } ?: return
        database.withTransaction {
            dao.delete(id)
            journal.delete(id, "document.credential")
        }
        // The reminder is cancelled only after the transaction succeeds; a failed delete leaves it
        // scheduled.
        DocumentExpiryScheduler.cancel(application, item)
    }

    /**
     * Returns the display name and media type. The name falls back to "documento". The type comes
     * from the resolver first, then from the extension, case-insensitively; for example "scan.PNG"
     * with no resolver type gives image/png, and "scan.tiff" gives image/jpeg.
     */
    private fun sourceMetadata(uri: Uri): Pair<String, String> {
        val name = application.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null).use {
            if (it != null && it.moveToFirst()) it.getString(0) else null
        } ?: "documento"
        val media = application.contentResolver.getType(uri) ?: when {
            name.endsWith(".pdf", true) -> "application/pdf"
            name.endsWith(".png", true) -> "image/png"
            else -> "image/jpeg"
        }
        return name to media
    }

    /**
     * Only title is required, since getValue throws when it is missing; documentClass defaults to
     * empty and expiresAt to null. Any parse failure returns null, so observe skips the row. kind
     * and issuedAt are stored but not read back here.
     */
    private fun decode(row: LocalOnlyMetadataEntity): PersonalDocumentItem? = runCatching {
        val obj = Json.parseToJsonElement(row.payloadJson).jsonObject
        PersonalDocumentItem(
            id = row.localID, title = obj.getValue("title").jsonPrimitive.content,
            documentClass = obj["documentClass"]?.jsonPrimitive?.content.orEmpty(),
            expiresAt = obj["expiresAt"]?.jsonPrimitive?.contentOrNull?.let(LocalDate::parse),
        )
    }.getOrNull()

    /**
     * Tags the rows this controller writes and observes; rows written under another category value
     * are not seen by observe.
     */
    companion object { const val CATEGORY = "personal-document-metadata-v1" }
}
