/*
 * Imports a payroll document the user picks, extracts its text from a PDF or an image, stages the
 * raw bytes as a private source file and exposes the detected figures as a draft for review.
 * Saving writes the draft as a local metadata row and a journal entry in one transaction.
 * Meanwhile observe keeps the state's list of saved payrolls and a current-month roster summary in
 * step with the database. The staged file in pendingSource is shared: select replaces it, save
 * commits it, and cancel discards it.
 */
package com.welvinix.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.room.withTransaction
import com.welvinix.core.data.local.CalendarRecordEntity
import com.welvinix.core.data.local.LocalOnlyMetadataEntity
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.feature.payroll.PayrollDetection
import com.welvinix.feature.payroll.PayrollDetector
import com.welvinix.feature.payroll.PayrollDocumentType
import com.welvinix.feature.payroll.PayrollItem
import com.welvinix.feature.payroll.PayrollState
import com.welvinix.feature.payroll.RosterPayrollActivity
import com.welvinix.feature.payroll.RosterPayrollCalculator
import com.welvinix.platform.pdf.LocalPdfTextReader
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class PayrollController internal constructor(context: Context, private val database: MiPrograDatabase) {
    private val application = context.applicationContext
    private val dao = database.localOnlyDao()
    private val journal = LocalAccountMutationJournal(database)
    private val sources = PrivateImportSourceStore(application)
    private val reader = LocalPdfTextReader(application, 15)
    /**
     * Holds at most one staged file; it lives from select until save commits it or cancel or a
     * later select discards it.
     */
    private var pendingSource: StagedPrivateImport? = null
    private val mutable = MutableStateFlow(PayrollState())
    val state: StateFlow<PayrollState> = mutable.asStateFlow()
    /**
     * Suspends while both flows emit; collectLatest abandons unfinished work when a newer pair
     * arrives, and rows that fail to decode are dropped rather than failing the whole list.
     */
    suspend fun observe() { combine(dao.observeCategory(CATEGORY), database.syncRecordDao().observeActiveCalendar()) { payrolls, records -> payrolls to records }.collectLatest { (payrolls, records) ->
        val items = payrolls.mapNotNull(::decode)
        val activities = records.mapNotNull(::rosterPayrollActivity)
        mutable.value = mutable.value.copy(items = items, rosterSummary = RosterPayrollCalculator.calculate(YearMonth.now(), activities)) } }
    /**
     * While one import runs, a second call returns at once; the old review and failure flag are
     * cleared before reading starts.
     */
    suspend fun select(uri: Uri, type: PayrollDocumentType) { if (mutable.value.busy) return; mutable.value = mutable.value.copy(busy = true, failed = false, review = null)
        var selected: ByteArray? = null
        try {
            val bytes = withContext(Dispatchers.IO) {
                // Only content URIs are accepted and reads are capped at 20 MiB.
                require(uri.scheme == "content"); requireNotNull(application.contentResolver.openInputStream(uri)).use { input ->
                    val output = ByteArrayOutputStream(); val buffer = ByteArray(16_384); var total = 0
                    // The limit is checked after each chunk is counted, so a file one byte over
                    // 20,971,520 fails before that chunk is written; the failed require lands in
                    // the catch below and sets failed.
                    while (true) { val count = input.read(buffer); if (count < 0) break; total += count; require(total <= 20_971_520); output.write(buffer, 0, count) }
                    output.toByteArray() }
            }.also { selected = it }
            val text = when {
                // Only the five-byte "%PDF-" signature selects the PDF reader; anything else,
                // including files shorter than five bytes, goes to image recognition.
                bytes.size>=5 && bytes.copyOfRange(0,5).contentEquals("%PDF-".toByteArray()) -> reader.read(bytes)
                else -> reader.readImage(bytes)
            }
            val meta = sourceMetadata(uri)
            // Any earlier staged file is dropped so only the newest import can be committed.
            sources.discard(pendingSource)
            pendingSource = sources.stage(bytes, if (type == PayrollDocumentType.PREPAYROLL) "prepayroll" else "payroll", meta.first, meta.second)
            mutable.value = mutable.value.copy(review = PayrollDetector.detect(text.text, type))
        } catch (error: CancellationException) { throw error } catch (_: Exception) { mutable.value = mutable.value.copy(failed = true) } finally { selected?.fill(0); mutable.value = mutable.value.copy(busy = false) } }
    /**
     * Without a review nothing happens; the staged file is committed before the database write.
     */
    suspend fun save() { val review = mutable.value.review ?: return; try { val source = pendingSource?.let(sources::commit); val payload = buildJsonObject {
        put("type", review.type.name); review.period?.let { put("period", it) }; review.gross?.let { put("gross", it.toPlainString()) }; review.net?.let { put("net", it.toPlainString()) }
        review.incomeTax?.let { put("incomeTax", it.toPlainString()) }; review.socialSecurity?.let { put("socialSecurity", it.toPlainString()) }; put("currencyCode", "EUR")
        source?.let { put("sourceFileID", it.fileID); put("sourceFilename", it.originalFilename); put("sourceMediaType", it.mediaType); put("sourceSHA256", it.plaintextSHA256); put("sourceByteCount", it.byteCount); put("sourceCategory", it.category) } }
        // Saving the same type and period again overwrites the earlier row through upsert, while a
        // draft with no period gets a random UUID and so always creates a new row.
        val id = "payroll:${review.type.name}:${review.period ?: UUID.randomUUID()}"
        // The metadata row and its journal entry are written in one transaction, so either both
        // are stored or neither is.
        database.withTransaction { dao.upsert(LocalOnlyMetadataEntity(id, CATEGORY, Instant.now().toString(), payload.toString(), source?.relativePath)); journal.upsert(id, "payroll.document", payload) }
        // Only a successful write forgets the staged file, so it cannot be committed twice.
        pendingSource = null; mutable.value = mutable.value.copy(review = null, failed = false)
        // A failed save keeps the review on screen for another attempt.
        } catch (error: CancellationException) { throw error } catch (_: Exception) { mutable.value = mutable.value.copy(failed = true) } }
    /**
     * Replaces the draft, for example after the user edits figures, and keeps the staged file.
     */
    fun review(value: PayrollDetection) { mutable.value = mutable.value.copy(review = value, failed = false) }
    fun cancel() { sources.discard(pendingSource); pendingSource = null; mutable.value = mutable.value.copy(review = null, failed = false) }
    /**
     * Falls back to the name "nomina" when the provider gives no display name; the media type
     * comes from the resolver, otherwise from the extension, with image/jpeg as the default.
     */
    private fun sourceMetadata(uri: Uri): Pair<String, String> {
        val name = application.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: "nomina"
        val mediaType = application.contentResolver.getType(uri) ?: when {
            name.endsWith(".pdf", ignoreCase = true) -> "application/pdf"
            name.endsWith(".png", ignoreCase = true) -> "image/png"
            else -> "image/jpeg"
        }
        return name to mediaType
    }
    /**
     * A missing "type", an unknown enum name or a malformed decimal makes the whole row null
     * instead of a partial item.
     */
    private fun decode(row: LocalOnlyMetadataEntity): PayrollItem? = runCatching { val obj = Json.parseToJsonElement(row.payloadJson).jsonObject; PayrollItem(row.localID, PayrollDetection(
        PayrollDocumentType.valueOf(obj.getValue("type").jsonPrimitive.content), obj.text("period"), obj.decimal("gross"), obj.decimal("net"), obj.decimal("incomeTax"), obj.decimal("socialSecurity"))) }.getOrNull()
    /**
     * Yields null for an absent key or a JSON null; a non-primitive value throws, which the
     * callers' runCatching turns into a dropped row.
     */
    private fun JsonObject?.text(key: String): String? = this?.get(key)?.jsonPrimitive?.contentOrNull
    private fun JsonObject.decimal(key: String) = text(key)?.let(::BigDecimal)

    /**
     * The row's own date wins over "operationalDate", then "startLocalDate"; with none of them, or
     * with an unparsable date, the record is skipped.
     */
    private fun rosterPayrollActivity(row: CalendarRecordEntity): RosterPayrollActivity? = runCatching {
        val rawPayload = requireNotNull(row.payloadJson)
        val payload = Json.parseToJsonElement(rawPayload).jsonObject
        val operationalDate = row.operationalDate
            ?: payload.text("operationalDate")
            ?: payload.text("startLocalDate")
            ?: return@runCatching null
        RosterPayrollActivity(
            date = LocalDate.parse(operationalDate),
            kind = RosterPayrollCalculator.classify(
                entityType = row.entityType,
                operationType = payload.text("operationType"),
                activityType = payload.text("activityType"),
                code = payload.text("code")
            ),
            blockMinutes = payrollBlockMinutes(payload)
        )
    }.getOrNull()

    /**
     * A positive totals.blockMinutes wins outright; otherwise each timing object is tried in
     * order, with the payload itself last, and the first span from 1 to 4,320 minutes is used,
     * else 0.
     */
    private fun payrollBlockMinutes(payload: JsonObject): Int {
        val totalBlock = (payload["totals"] as? JsonObject)?.text("blockMinutes")?.toIntOrNull()
        if (totalBlock != null && totalBlock > 0) return totalBlock
        val timings = listOfNotNull(
            payload["actualTiming"] as? JsonObject,
            payload["scheduledTiming"] as? JsonObject,
            payload["scheduled"] as? JsonObject,
            payload
        )
        for (timing in timings) {
            // Either key name pair may be used: "off"/"on" or "start"/"end". For example, offUTC
            // 10:00Z and onUTC 12:30Z give 150 minutes.
            val start = timing.text("offUTC") ?: timing.text("startUTC") ?: continue
            val end = timing.text("onUTC") ?: timing.text("endUTC") ?: continue
            val minutes = runCatching {
                Duration.between(Instant.parse(start), Instant.parse(end)).toMinutes()
            }.getOrNull()
            // A non-positive span or one longer than 72 hours is skipped so the next timing can
            // supply the value.
            if (minutes != null && minutes in 1L..4_320L) return minutes.toInt()
        }
        return 0
    }
    /**
     * Tags the rows this controller writes and observes, so other local metadata stays out of the
     * list.
     */
    companion object { const val CATEGORY = "payroll-local-v1" }
}
