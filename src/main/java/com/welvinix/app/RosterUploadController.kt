/*
 * Runs a roster import from a user-picked document. select reads the content URI's name and bytes,
 * extracts the PDF text, parses it, hashes the bytes and asks the repository for a prepared
 * import, whose merge plan becomes the rows published on state. resolve re-plans from the first
 * prepared import with the stored per-row replace choices, and confirm passes the current prepared
 * import to the repository. Every public suspend call goes through runOperation, which drops
 * overlapping calls and maps failures to an UploadProblem. confirm and resolve need a successful
 * select first.
 */
package com.welvinix.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.welvinix.core.data.calendar.PreparedRosterImport
import com.welvinix.core.data.calendar.RosterImportNeedsNewPreview
import com.welvinix.core.data.calendar.RosterImportRepository
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.data.logbook.RosterLogbookDefaults
import com.welvinix.core.domain.roster.RosterMergeDecision
import com.welvinix.core.domain.roster.RosterTextParser
import com.welvinix.core.model.PilotProfessionalRank
import com.welvinix.core.model.UserRole
import com.welvinix.feature.upload.RosterUploadState
import com.welvinix.feature.upload.UploadDecision
import com.welvinix.feature.upload.UploadProblem
import com.welvinix.feature.upload.UploadRow
import com.welvinix.platform.identity.SignedOutException
import com.welvinix.platform.pdf.LocalPdfTextReader
import com.welvinix.platform.pdf.PdfReadException
import com.welvinix.platform.pdf.PdfReadProblem
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class RosterUploadController(
    context: Context,
    database: MiPrograDatabase,
    private val account: RecoveryController,
) {
    private val resolver = context.applicationContext.contentResolver
    private val reader = LocalPdfTextReader(context)
    private val repository = RosterImportRepository(database)
    /**
     * Used only through tryLock and isLocked, so a call made while another operation runs is
     * dropped instead of queued.
     */
    private val operation = Mutex()
    private val mutableState = MutableStateFlow(RosterUploadState())
    val state: StateFlow<RosterUploadState> = mutableState.asStateFlow()
    /**
     * The prepared import that confirm will hand to the repository; it is cleared after confirm
     * and after any failure.
     */
    private var ticket: PreparedRosterImport? = null
    /**
     * The plan as select first prepared it. resolve always re-plans from this one, not from
     * ticket, so every choice is applied to the unmodified plan; only select and cancel clear it.
     */
    private var originalTicket: PreparedRosterImport? = null
    /**
     * Maps row id to whether the incoming item should replace the current one, for every choice
     * made since the last select.
     */
    private val choices = mutableMapOf<String, Boolean>()

    suspend fun select(uri: Uri, role: UserRole) {
        runOperation {
            // A require failure throws IllegalArgumentException, which runOperation reports as
            // UploadProblem.ACCOUNT; the URI scheme check below is reported the same way.
            require(role != UserRole.FAMILY)
            // Earlier import state is dropped before anything is read, so a failure in this call
            // leaves nothing confirmable.
            ticket = null
            originalTicket = null
            choices.clear()
            mutableState.value = RosterUploadState(busy = true)
            require(uri.scheme == "content")
            // Records the account at the start so prepare can reject the import if a different
            // account is active after reading and parsing.
            val actor = account.withLocalAccount { it }
            val (name, bytes) = withContext(Dispatchers.IO) {
                // Keeps only the text after the last slash or backslash, cut to 240 characters;
                // for example "a/b\c.pdf" becomes "c.pdf". A null cursor, an empty result or a
                // null value falls back to "roster.pdf".
                val displayName = resolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME),
                    null,
                    null,
                    null,
                )?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }?.substringAfterLast('/')
                    ?.substringAfterLast('\\')
                    ?.take(240)
                    ?: "roster.pdf"
                // A null stream makes requireNotNull throw IllegalArgumentException, which is
                // reported as ACCOUNT.
                val source = requireNotNull(resolver.openInputStream(uri))
                val value = source.use {
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(16 * 1024)
                    var total = 0
                    while (true) {
                        // Checks for cancellation before each 16 KiB chunk so a slow or large read
                        // can be abandoned.
                        coroutineContext.ensureActive()
                        val read = it.read(buffer)
                        if (read < 0) break
                        total += read
                        // The limit is 20,971,520 bytes and is checked before the chunk is
                        // written. A file of exactly that size passes, and one byte more fails
                        // with TOO_LARGE.
                        if (total > 20 * 1024 * 1024) throw PdfReadException(PdfReadProblem.TOO_LARGE)
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
                displayName to value
            }
            // The finally below zeroes the byte array on the early EMPTY return and on any
            // exception as well.
            try {
                val text = reader.read(bytes)
                val parsed = withContext(Dispatchers.Default) { RosterTextParser.parse(text.text) }
                // A roster with no items, or missing either period bound, is shown as EMPTY and
                // never reaches the repository, so ticket stays null.
                if (
                    parsed.items.isEmpty() ||
                    parsed.metadata.periodStart == null ||
                    parsed.metadata.periodEndInclusive == null
                ) {
                    mutableState.value = RosterUploadState(
                        fileName = name,
                        problem = UploadProblem.EMPTY,
                    )
                    return@runOperation
                }
                // Lowercase hex of the SHA-256 digest, two digits per byte, so 64 characters.
                val hash = withContext(Dispatchers.Default) {
                    MessageDigest.getInstance("SHA-256").digest(bytes)
                        .joinToString("") { byte -> "%02x".format(byte) }
                }
                // If the active account now differs from the one captured at the start, require
                // throws and the import is reported as ACCOUNT.
                val prepared = account.withLocalAccount { current ->
                    require(current == actor)
                    repository.prepare(parsed, current, hash, name)
                }
                ticket = prepared
                originalTicket = prepared
                // All shown times are rendered in UTC and suffixed with "Z".
                val formatter = DateTimeFormatter
                    .ofPattern("dd/MM/yyyy HH:mm")
                    .withZone(ZoneOffset.UTC)
                val rows = prepared.plan.actions.map { action ->
                    val item = parsed.items.first { it.sourceRecordID == action.incoming.recordID }
                    val decision = when (action.decision) {
                        RosterMergeDecision.APPLY_INCOMING -> UploadDecision.ADD
                        RosterMergeDecision.KEEP_CURRENT -> UploadDecision.KEEP
                        RosterMergeDecision.UNCHANGED -> UploadDecision.SAME
                        RosterMergeDecision.REVIEW -> UploadDecision.REVIEW
                    }
                    // canReplace is true only for the reason "same-revision-different-content";
                    // resolve refuses replace=true on other rows.
                    UploadRow(
                        id = item.sourceRecordID,
                        title = "${item.code} · ${item.departureIATA}–${item.arrivalIATA}",
                        period = "${formatter.format(item.startUTC)} – " +
                            "${formatter.format(item.endUTC)} Z",
                        decision = decision,
                        reviewable = action.decision == RosterMergeDecision.REVIEW,
                        canReplace = action.reason == "same-revision-different-content",
                        currentDescription = prepared.plan.resultingItems.filter {
                            // Lists the resulting items whose record IDs this action would
                            // replace, one per line.
                            it.recordID in action.replacedRecordIDs
                        }.joinToString("\n") {
                            "${it.code} · ${formatter.format(it.startUTC)} – " +
                                "${formatter.format(it.endUTC)} Z"
                        },
                    )
                }
                // changed is 0 for an already imported file and null otherwise until confirm fills
                // it in; a plan that cannot be confirmed is flagged INCOMPLETE.
                mutableState.value = RosterUploadState(
                    fileName = name,
                    period = "${parsed.metadata.periodStart} – " +
                        "${parsed.metadata.periodEndInclusive} · UTC/Z",
                    rows = rows,
                    changed = if (prepared.alreadyImported) 0 else null,
                    repeated = prepared.alreadyImported,
                    canConfirm = prepared.canConfirm,
                    problem = if (prepared.canConfirm) null else UploadProblem.INCOMPLETE,
                )
            } finally {
                // Wipe the PDF contents once they are no longer needed.
                bytes.fill(0)
            }
        }
    }

    suspend fun confirm(role: UserRole, rank: PilotProfessionalRank? = null) {
        runOperation {
            require(role != UserRole.FAMILY)
            // Without a ticket (no select yet, already confirmed, or after a failure) this throws
            // IllegalArgumentException and is reported as ACCOUNT.
            val prepared = requireNotNull(ticket)
            // Cabin crew get no title whatever the rank. Other roles get "PIC" for CAPTAIN and
            // "F/O" for FIRST_OFFICER; any other or null rank gives null.
            val roleTitle = when {
                role == UserRole.CABIN_CREW -> null
                rank == PilotProfessionalRank.CAPTAIN -> "PIC"
                rank == PilotProfessionalRank.FIRST_OFFICER -> "F/O"
                else -> null
            }
            val result = account.withLocalAccount { actor ->
                repository.confirm(
                    prepared,
                    actor,
                    RosterLogbookDefaults(
                        role = roleTitle,
                        pilotName = prepared.parsed.metadata.crewName,
                    ),
                )
            }
            // Clearing the ticket makes a second confirm of the same import fail at
            // requireNotNull.
            ticket = null
            mutableState.value = mutableState.value.copy(
                canConfirm = false,
                changed = result.changed,
                repeated = result.alreadyImported,
            )
        }
    }

    suspend fun resolve(id: String, replace: Boolean, role: UserRole) {
        runOperation {
            require(role != UserRole.FAMILY)
            val base = requireNotNull(originalTicket)
            // The id must belong to a displayed row; otherwise first throws and the call is
            // reported as FAILED.
            val row = mutableState.value.rows.first { it.id == id }
            // Only REVIEW rows can be resolved. Keeping the current item is allowed for any
            // reviewable row, but replacing needs canReplace.
            require(row.reviewable && (!replace || row.canReplace))
            // Works on a copy so that a failed repository call leaves the stored choices
            // untouched; the copy is committed only after resolve succeeds.
            val nextChoices = choices.toMutableMap().apply {
                this[id] = replace
            }
            val prepared = account.withLocalAccount { actor ->
                repository.resolve(base, nextChoices, actor)
            }
            choices.clear()
            choices.putAll(nextChoices)
            ticket = prepared
            // Only each row's decision is refreshed; the text, reviewable and canReplace keep
            // their values from select. getValue throws if the new plan lacks a row's id.
            val actions = prepared.plan.actions.associateBy { it.incoming.recordID }
            mutableState.value = mutableState.value.copy(
                rows = mutableState.value.rows.map { current ->
                    val action = actions.getValue(current.id)
                    current.copy(
                        decision = when (action.decision) {
                            RosterMergeDecision.APPLY_INCOMING -> UploadDecision.ADD
                            RosterMergeDecision.KEEP_CURRENT -> UploadDecision.KEEP
                            RosterMergeDecision.UNCHANGED -> UploadDecision.SAME
                            RosterMergeDecision.REVIEW -> UploadDecision.REVIEW
                        },
                    )
                },
                canConfirm = prepared.canConfirm,
                problem = if (prepared.canConfirm) null else UploadProblem.INCOMPLETE,
            )
        }
    }

    /**
     * Ignored while an operation holds the lock, so the state cannot be reset in the middle of
     * select, resolve or confirm.
     */
    fun cancel() {
        if (operation.isLocked) return
        ticket = null
        originalTicket = null
        choices.clear()
        mutableState.value = RosterUploadState()
    }

    private suspend fun runOperation(block: suspend () -> Unit) {
        // When another operation is running the call returns at once, with no state change and no
        // error.
        if (!operation.tryLock()) return
        // Marks the state busy and clears the previous problem before the block runs.
        mutableState.value = mutableState.value.copy(busy = true, problem = null)
        var cancelled: CancellationException? = null
        try {
            block()
        } catch (exception: CancellationException) {
            ticket = null
            mutableState.value = RosterUploadState()
            cancelled = exception
        } catch (exception: Exception) {
            ticket = null
            mutableState.value = mutableState.value.copy(
                canConfirm = false,
                problem = when (exception) {
                    is SignedOutException -> UploadProblem.SIGN_IN
                    is RosterImportNeedsNewPreview -> UploadProblem.CHANGED
                    is PdfReadException -> when (exception.problem) {
                        PdfReadProblem.INVALID -> UploadProblem.INVALID
                        PdfReadProblem.PASSWORD -> UploadProblem.PASSWORD
                        PdfReadProblem.TOO_LARGE -> UploadProblem.TOO_LARGE
                        PdfReadProblem.NEEDS_OCR -> UploadProblem.NEEDS_OCR
                    }
                    is IllegalArgumentException -> UploadProblem.ACCOUNT
                    else -> UploadProblem.FAILED
                },
            )
        } finally {
            // Runs on every path, including cancellation, so busy never sticks and the mutex is
            // always released.
            mutableState.value = mutableState.value.copy(busy = false)
            operation.unlock()
        }
        // Rethrows the cancellation only after cleanup, so the caller's coroutine still sees that
        // it was cancelled.
        cancelled?.let { throw it }
    }
}
