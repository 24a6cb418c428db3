/*
 * Applies a batch of read-model mutations to an account snapshot and returns the next snapshot, or
 * null when nothing changes. apply sends each mutation, by entity type, to one of the collection
 * patchers. The patchers rebuild records through activeRecord and tombstone, so an unchanged
 * record keeps its instance and its old revision, and the change flags compare against that.
 * Flight mutations also create or update timing, totals, night, source, signature and endorsement
 * records, linked to the flight by derived IDs. After the loop, links to deleted records are
 * filtered out and the private file manifest is rebuilt from the final collections.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.model.contracts.AccountSnapshotV4
import com.welvinix.core.model.contracts.FullAccountCollections
import com.welvinix.core.model.contracts.FullRecordPayload
import com.welvinix.core.model.contracts.FullSyncCollection
import com.welvinix.core.model.contracts.FullSyncRecord
import com.welvinix.core.model.contracts.PrivateFileManifest
import com.welvinix.core.model.contracts.PrivateFileStorage
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Holds no state of its own; each call works only on the snapshot and mutations passed in.
 */
class FullAccountReadModelMutationPlanner {
    /**
     * Uses revision current.revision + 1 for every record and collection it touches, with
     * generatedAt as the timestamp. Returns null for an empty batch and also for a batch in which
     * every mutation leaves its collection unchanged, so a caller cannot tell these two cases
     * apart. Throws on a duplicate record ID, on a profile mutation that changes identity or
     * carries an invalid base, on a delete of an unknown record, and on an entity type outside the
     * handled prefixes.
     */
    fun apply(
        current: AccountSnapshotV4,
        mutations: List<FullAccountReadModelMutation>,
        snapshotID: String,
        idempotencyKey: String,
        sourceInstallationID: String,
        generatedAt: String,
        validateResult: Boolean = true,
    ): AccountSnapshotV4? {
        // The input snapshot is validated before any work; validateResult below governs only the
        // output.
        current.validate()
        if (mutations.isEmpty()) return null
        // A record may be touched once per batch, so an edit and a delete of the same ID are
        // rejected together instead of being applied in sort order.
        require(mutations.map { it.recordID }.distinct().size == mutations.size) {
            "full-snapshot/duplicate-read-model-mutation"
        }
        val revision = current.revision + 1L
        // Each collection is replaced, not edited in place: a patcher returns either the same
        // collection instance or a new one.
        var profile = current.collections.profile
        var calendar = current.collections.calendar
        var logbook = current.collections.logbook
        var documents = current.collections.documents
        var payroll = current.collections.payroll
        var preferences = current.collections.preferences
        // single() throws unless the profile collection holds exactly one record. That record's ID
        // is the only target a profile mutation may name, and it is the default profile link for
        // new records.
        val profileID = current.collections.profile.records.single().recordID
        // Read once before the loop, so a displayName changed by this batch's profile mutation is
        // not the signer name used for signatures written in the same batch. A blank or missing
        // name falls back to the fixed placeholder.
        val displayName = current.collections.profile.records.single().payload
            ?.attributes
            ?.scalar("displayName")
            ?.takeIf(String::isNotBlank)
            ?: "Usuario"
        var changed = false
        // Mutations run in entityType string order, and the stable sort keeps input order within
        // one type. For example, types profile, calendar.activity and logbook.flight are applied
        // as calendar.activity, logbook.flight, profile.
        mutations.sortedBy { it.entityType }.forEach { mutation ->
            val calendarIndex = calendar.records.indexOfFirst { it.recordID == mutation.recordID }
            // Only a flight record counts here, so a child record such as a timing or a signature
            // that has this ID does not pull the mutation into the logbook branch.
            val logbookIndex = logbook.records.indexOfFirst {
                it.recordID == mutation.recordID &&
                    it.entityType == "logbook.flight"
            }
            var result: Pair<FullSyncCollection, Boolean>
            when {
                mutation.entityType == "profile" -> {
                    require(
                        mutation.recordID == profileID && !mutation.tombstone,
                    ) { "full-snapshot/profile-identity-change" }
                    val base = mutation.payload?.get("baseIATA")?.jsonPrimitive?.contentOrNull
                    // The base must be three or four uppercase letters, and Regex.matches tests
                    // the whole string: MAD and LEMD pass, while mad and MA fail.
                    require(base != null && Regex("[A-Z]{3,4}").matches(base)) {
                        "full-snapshot/profile-base-invalid"
                    }
                    // Only the base airport and a non-blank name may change on the profile record.
                    val name = mutation.payload?.get("displayName")?.jsonPrimitive?.contentOrNull?.takeIf(String::isNotBlank)
                    // The payload is cut down to the base and an optional name, and relationships
                    // are cleared. patchCollection then keeps the profile's stored links and
                    // merges only these two scalars, so leaving out displayName keeps the stored
                    // name.
                    result = profile.patchCollection(
                        mutation.copy(payload = buildJsonObject { put("baseIATA", base); name?.let { put("displayName", it) } }, relationships = null),
                        revision,
                        generatedAt,
                        profileID,
                    )
                    profile = result.first
                }

                // This branch is checked before the calendar one. A calendar.flight mutation, or
                // one whose ID is an existing flight, therefore lands in the logbook even when the
                // calendar holds a record with the same ID.
                logbookIndex >= 0 ||
                    mutation.entityType.startsWith(
                        "logbook.",
                    ) ||
                    mutation.entityType == "calendar.flight" -> {
                    result = logbook.patchLogbook(
                        mutation,
                        revision,
                        generatedAt,
                        profileID,
                        displayName,
                    )
                    logbook = result.first
                }

                // Reached only when the logbook branch did not match. An ID already present in the
                // calendar routes here whatever its entity type, ahead of the document, payroll
                // and settings branches.
                calendarIndex >= 0 ||
                    mutation.entityType.startsWith(
                        "calendar.",
                    ) -> {
                    result = calendar.patchCalendar(
                        mutation,
                        revision,
                        generatedAt,
                        profileID,
                    )
                    calendar = result.first
                }

                // Documents, payroll and settings all use the generic scalar-merge patcher;
                // settings.* records live in the preferences collection.
                mutation.entityType.startsWith("document.") -> {
                    result = documents.patchCollection(
                        mutation,
                        revision,
                        generatedAt,
                        profileID,
                    )
                    documents = result.first
                }

                mutation.entityType.startsWith("payroll.") -> {
                    result = payroll.patchCollection(
                        mutation,
                        revision,
                        generatedAt,
                        profileID,
                    )
                    payroll = result.first
                }

                mutation.entityType.startsWith("settings.") -> {
                    result = preferences.patchCollection(mutation, revision, generatedAt, profileID)
                    preferences = result.first
                }

                else -> {
                    // An unmatched type aborts the whole batch; no partial snapshot is returned.
                    error("full-snapshot/read-model-entity-outside-scope")
                }
            }
            // Once any mutation reports a change the flag stays set, and later no-op mutations
            // cannot clear it.
            changed = changed || result.second
        }
        if (!changed) return null
        // Runs after all mutations, so a delete anywhere in the batch clears links held in every
        // collection, including links from records this batch did not touch.
        val collections = unlinkDeletedRelationships(
            FullAccountCollections(
                profile = profile,
                calendar = calendar,
                logbook = logbook,
                documents = documents,
                payroll = payroll,
                preferences = preferences,
            ),
            revision,
            generatedAt,
        )
        // Built from the cleaned collections, so files whose owning records were deleted in this
        // batch drop out of this same result.
        val manifest = prunedManifest(current.privateFileManifest, current.ownerUID, collections, revision, sourceInstallationID)
        // The copy keeps the owner and every other field of the current snapshot; baseRevision
        // records the revision this result was derived from.
        return current
            .copy(
                snapshotID = snapshotID,
                revision = revision,
                baseRevision = current.revision,
                idempotencyKey = idempotencyKey,
                sourceInstallationID = sourceInstallationID,
                generatedAt = generatedAt,
                collections = collections,
                privateFileManifest = manifest,
            ).also { if (validateResult) it.validate() }
    }

    /**
     * Rewrites the private file manifest for the new collections. A listed file survives only
     * while a live document.stored-file record carries its fileID, and its recordIDs keep only IDs
     * that are still live. For example, recordIDs [A, B], where A is the stored-file record and B
     * was deleted, become [A]. The epoch is carried over and the revision is set to the new one.
     */
    private fun prunedManifest(
        source: JsonObject,
        ownerUID: String,
        collections: FullAccountCollections,
        revision: Long,
        sourceInstallationID: String,
    ): JsonObject {
        // The manifest is decoded into typed files, so the output is rebuilt field by field rather
        // than edited as raw JSON.
        val decoded = PrivateFileManifest.decode(source.toString(), ownerUID)
        // Live IDs cover all six collections, so a file keeps its links to live records in any
        // collection, not only in documents.
        val liveIDs =
            listOf(
                collections.profile,
                collections.calendar,
                collections.logbook,
                collections.documents,
                collections.payroll,
                collections.preferences,
            ).flatMap { it.records }
                .filterNot(FullSyncRecord::tombstone)
                .map(FullSyncRecord::recordID)
                .toSet()
        val liveFileRecords =
            collections.documents.records
                .filter { !it.tombstone && it.entityType == "document.stored-file" }
        // Keyed by each record's fileID attribute; when two live stored-file records share a
        // fileID, the later one in the list wins.
        val recordByFileID = liveFileRecords.associateBy { it.payload?.attributes?.get("fileID")?.jsonPrimitive?.content }
        // Files without a live stored-file record, or without any live owner, are dropped.
        val retainedFiles =
            decoded.files.mapNotNull { file ->
                val registry = recordByFileID[file.fileID] ?: return@mapNotNull null
                val requiredRecordID = registry.recordID
                // Duplicates are removed and order is kept; when no ID survives, the file is left
                // out.
                val retained =
                    file.recordIDs
                        .filter { it == requiredRecordID || it in liveIDs }
                        .distinct()
                        .takeIf(List<String>::isNotEmpty) ?: return@mapNotNull null
                // A retained file is written back with the same fields and its storage kind, and
                // only recordIDs is replaced by the filtered list.
                buildJsonObject {
                    put("fileID", file.fileID)
                    put("category", file.category)
                    put("recordIDs", buildJsonArray { retained.forEach { add(it) } })
                    put("displayName", file.displayName)
                    put("mediaType", file.mediaType)
                    put("plaintextSHA256", file.plaintextSHA256)
                    put("byteCount", file.byteCount)
                    when (val storage = file.storage) {
                        is PrivateFileStorage.Local ->
                            put(
                                "storage",
                                buildJsonObject {
                                    put("kind", "local")
                                    put("sourceInstallationID", storage.sourceInstallationID)
                                },
                            )

                        is PrivateFileStorage.GoogleDrive ->
                            put(
                                "storage",
                                buildJsonObject {
                                    put("kind", "googleDrive")
                                    put("cipherFormat", storage.cipherFormat)
                                    put("connectionID", storage.connectionID)
                                    put("objectID", storage.objectID)
                                    put("ciphertextSHA256", storage.ciphertextSHA256)
                                    put("ciphertextByteCount", storage.ciphertextByteCount)
                                },
                            )
                    }
                }
            }
        // A stored file that this batch adds is listed as a local file of this installation, so
        // the result is a valid snapshot; the export then attaches the file's source.
        val knownFileIDs = decoded.files.map { it.fileID }.toSet()
        // A live stored-file record whose fileID is not in the decoded manifest gets a new entry
        // linked only to that record. byteCount is copied as the raw element and must exist,
        // because getValue throws for an absent key. The other fields go through scalar and are
        // written as null when missing or blank.
        val addedFiles =
            liveFileRecords.filter { it.payload?.attributes?.scalar("fileID") !in knownFileIDs }.map { record ->
                val attributes = requireNotNull(record.payload).attributes
                buildJsonObject {
                    put("fileID", attributes.scalar("fileID"))
                    put("category", attributes.scalar("sourceKind"))
                    put("recordIDs", buildJsonArray { add(record.recordID) })
                    put("displayName", attributes.scalar("originalFilename"))
                    put("mediaType", attributes.scalar("mimeType"))
                    put("plaintextSHA256", attributes.scalar("sha256"))
                    put("byteCount", attributes.getValue("byteCount"))
                    put("storage", buildJsonObject { put("kind", "local"); put("sourceInstallationID", sourceInstallationID) })
                }
            }
        // The format tag and schema version are fixed. Retained files come first, followed by
        // added ones in the order of the document records.
        return buildJsonObject {
            put("format", "mi-progra-private-files")
            put("schemaVersion", 1)
            put("ownerUID", ownerUID)
            put("epoch", decoded.epoch)
            put("revision", revision)
            put("files", JsonArray(retainedFiles + addedFiles))
        }
    }

    /**
     * Patches one calendar record. It is found under the mutation ID or under addedID, the
     * canonical activity ID of the payload's stableID, with the mutation ID as fallback. A delete
     * needs an existing record. Any other mutation writes merged attributes back: an existing
     * record keeps its ID and type, and a tombstoned one found here comes back live.
     */
    private fun FullSyncCollection.patchCalendar(
        mutation: FullAccountReadModelMutation,
        revision: Long,
        now: String,
        profileID: String,
    ): Pair<FullSyncCollection, Boolean> {
        // A row that an adopted snapshot added is found under the ID given to it while the read
        // model, kept for newer local changes, still holds it under its local ID.
        val addedID = canonicalRecordID("calendar.activity", mutation.payload?.scalar("stableID") ?: mutation.recordID)
        val existingIndex = records.indexOfFirst { it.recordID == mutation.recordID || it.recordID == addedID }
        val existing = records.getOrNull(existingIndex)
        val next =
            if (mutation.tombstone) {
                requireNotNull(existing) { "full-snapshot/cannot-delete-unknown-record" }
                existing.tombstone(revision, now)
            } else {
                // A mutation that is not a delete must carry a payload; requireNotNull throws
                // otherwise.
                val incoming = requireNotNull(mutation.payload)
                val previousPayload = existing?.payload ?: FullRecordPayload(JsonObject(emptyMap()), emptyMap())
                val patched = calendarAttributes(previousPayload.attributes, incoming, mutation.recordID, now)
                // For a new record, calendarAttributes defaults stableID to the mutation ID, so a
                // payload without stableID gets the same ID as addedID. An existing record keeps
                // its links, and only an empty link map is replaced by the profile link.
                existing.activeRecord(
                    recordID = existing?.recordID ?: canonicalRecordID("calendar.activity", requireNotNull(patched.scalar("stableID"))),
                    entityType = existing?.entityType ?: "calendar.activity",
                    revision = revision,
                    now = now,
                    payload =
                        previousPayload.copy(
                            attributes = patched,
                            relationships = previousPayload.relationships.ifEmpty { mapOf("profile" to listOf(profileID)) },
                        ),
                )
            }
        return replaceRecord(existingIndex, next, revision)
    }

    /**
     * Patches a flight and the records it owns, working on a copy of the logbook list. A delete
     * tombstones the flight and everything reachable through its owned relationships. Any other
     * mutation updates the nested timing and totals records, then the night, roster source,
     * signature and endorsement records, and finally the flight, whose relationships collect the
     * IDs those steps assign. Returns the same collection and false when no record differs.
     */
    private fun FullSyncCollection.patchLogbook(
        mutation: FullAccountReadModelMutation,
        revision: Long,
        now: String,
        profileID: String,
        signerName: String,
    ): Pair<FullSyncCollection, Boolean> {
        val mutableRecords = records.toMutableList()
        // Found under the ID a new flight is given too, as patchCalendar finds an activity.
        val addedID = canonicalRecordID("logbook.flight", mutation.payload?.scalar("stableID") ?: mutation.recordID)
        val existingIndex = mutableRecords.indexOfFirst { it.recordID == mutation.recordID || it.recordID == addedID }
        val existing = mutableRecords.getOrNull(existingIndex)
        if (mutation.tombstone) {
            requireNotNull(existing) { "full-snapshot/cannot-delete-unknown-record" }
            // Collect the flight and every record it owns, transitively.
            val deleteIDs = linkedSetOf(existing.recordID)
            // Breadth-first walk: the flight follows FLIGHT_OWNED_RELATIONSHIPS, a child follows
            // only the links listed for its type, and other children own nothing. Only IDs present
            // in this collection are queued, and the set add stops cycles. For example, flight F,
            // signature S, stroke T and points P1, P2 yield F, S, T, P1, P2.
            val byID = mutableRecords.associateBy(FullSyncRecord::recordID)
            val pending = ArrayDeque(listOf(existing.recordID))
            while (pending.isNotEmpty()) {
                val parent = byID[pending.removeFirst()] ?: continue
                val ownedRelationships =
                    if (parent.recordID == existing.recordID) {
                        FLIGHT_OWNED_RELATIONSHIPS
                    } else {
                        LOGBOOK_CHILD_OWNED_RELATIONSHIPS[parent.entityType].orEmpty()
                    }
                parent.payload
                    ?.relationships
                    .orEmpty()
                    .filterKeys(ownedRelationships::contains)
                    .values
                    .flatten()
                    .forEach { childID ->
                        if (childID in byID && deleteIDs.add(childID)) pending.add(childID)
                    }
            }
            // Deleting a flight whose whole tree is already tombstoned reports no change.
            // Otherwise every collected record is tombstoned, and records already deleted stay as
            // they were because tombstone returns them unchanged.
            val alreadyDeleted =
                deleteIDs
                    .mapNotNull(byID::get)
                    .all(FullSyncRecord::tombstone)
            if (alreadyDeleted) return this to false
            mutableRecords.replaceAll { if (it.recordID in deleteIDs) it.tombstone(revision, now) else it }
            return FullSyncCollection(revision, mutableRecords) to true
        }

        val incoming = requireNotNull(mutation.payload)
        val previous = existing?.payload ?: FullRecordPayload(JsonObject(emptyMap()), emptyMap())
        val relationships = previous.relationships.toMutableMap()
        // A new flight takes addedID. The child IDs below are derived from rootID, so rootID must
        // be fixed before they are built.
        val rootID = existing?.recordID ?: addedID
        var databaseChanged = false

        // A nested object under scheduledTiming, actualTiming or totals updates its child record,
        // while a missing or non-object field leaves that child alone. The child ID is the single
        // linked ID, or else a canonical ID from rootID and the relationship, which is then
        // written into relationships. When a link lists several IDs, singleOrNull gives null and
        // the list is replaced by the derived ID.
        NESTED_LOGBOOK_FIELDS.forEach { (field, relationship, child) ->
            val childPayload = incoming[field] as? JsonObject ?: return@forEach
            val childID = relationships[relationship]?.singleOrNull() ?: canonicalRelatedID(rootID, relationship, child).also { relationships[relationship] = listOf(it) }
            val childIndex = mutableRecords.indexOfFirst { it.recordID == childID }
            val childExisting = mutableRecords.getOrNull(childIndex)
            val childPrevious = childExisting?.payload ?: FullRecordPayload(JsonObject(emptyMap()), emptyMap())
            val attributes = logbookRelatedAttributes(relationship, childPrevious.attributes, childPayload, rootID, incoming, previous.attributes, now)
            val nextChild =
                childExisting.activeRecord(
                    recordID = childID,
                    entityType = childExisting?.entityType ?: child,
                    revision = revision,
                    now = now,
                    payload = childPrevious.copy(attributes = attributes, relationships = childPrevious.relationships + ("flight" to listOf(rootID))),
                )
            // An unchanged child comes back from activeRecord as the stored record and is neither
            // rewritten nor counted. New children are appended, never inserted, so existingIndex
            // still points at the flight afterwards.
            if (nextChild != childExisting) {
                if (childIndex >= 0) {
                    mutableRecords[childIndex] = nextChild
                } else {
                    mutableRecords += nextChild
                }
                databaseChanged = true
            }
        }
        // These four steps run in order on the same list and relationship map. Each one may append
        // records or replace them in place, and each adds its own IDs to relationships before the
        // flight is built.
        if (mutableRecords.patchNightCalculations(incoming, relationships, rootID, revision, now)) databaseChanged = true
        if (mutableRecords.patchRosterFlightSource(incoming, relationships, rootID, revision, now)) databaseChanged = true
        if (mutableRecords.patchSignature(incoming, relationships, rootID, signerName, revision, now)) databaseChanged = true
        if (mutableRecords.patchEndorsements(incoming, relationships, rootID, revision, now)) databaseChanged = true
        // The flight is written last so its payload picks up every relationship set above. A
        // stored profile link is kept; only a flight without one gets profileID.
        val nextFlight =
            existing.activeRecord(
                recordID = rootID,
                entityType = existing?.entityType ?: "logbook.flight",
                revision = revision,
                now = now,
                payload =
                    previous.copy(
                        attributes = logbookFlightAttributes(previous.attributes, incoming, incoming.scalar("stableID") ?: mutation.recordID, now),
                        relationships =
                            relationships + ("profile" to (relationships["profile"] ?: listOf(profileID))),
                    ),
            )
        if (nextFlight != existing) {
            if (existingIndex >= 0) {
                mutableRecords[existingIndex] = nextFlight
            } else {
                mutableRecords += nextFlight
            }
            databaseChanged = true
        }
        // When neither the flight nor any child changed, the original collection is returned, so
        // apply sees false.
        if (!databaseChanged) return this to false
        return FullSyncCollection(revision, mutableRecords) to true
    }

    /**
     * Generic patch for the profile, document, payroll and settings records, matched by the
     * mutation ID alone. A new record starts with the mutation's relationships, or a profile link
     * when it has none. An existing one keeps its links, and any key the mutation names replaces
     * that list. Attributes change only through the scalar merge, so object and array values in
     * the payload are ignored.
     */
    private fun FullSyncCollection.patchCollection(
        mutation: FullAccountReadModelMutation,
        revision: Long,
        now: String,
        profileID: String,
    ): Pair<FullSyncCollection, Boolean> {
        val existingIndex = records.indexOfFirst { it.recordID == mutation.recordID }
        val existing = records.getOrNull(existingIndex)
        val next =
            if (mutation.tombstone) {
                requireNotNull(existing) { "full-snapshot/cannot-delete-unknown-record" }
                existing.tombstone(revision, now)
            } else {
                val previous =
                    existing?.payload ?: FullRecordPayload(
                        JsonObject(emptyMap()),
                        mutation.relationships ?: mapOf("profile" to listOf(profileID)),
                    )
                existing.activeRecord(
                    recordID = mutation.recordID,
                    entityType = existing?.entityType ?: mutation.entityType,
                    revision = revision,
                    now = now,
                    payload =
                        previous.copy(
                            attributes = previous.attributes.mergeScalars(requireNotNull(mutation.payload)),
                            relationships = previous.relationships + mutation.relationships.orEmpty(),
                        ),
                )
            }
        return replaceRecord(existingIndex, next, revision)
    }

    /**
     * Returns the receiver itself when it is live, its payload equals the new one, and its stored
     * hash matches the recomputed one; callers rely on this to detect no-ops. Otherwise it builds
     * a new live record with the given revision and time and keeps the old provenanceID, so a
     * tombstoned receiver is revived. A null receiver gives a new record with no provenance.
     */
    private fun FullSyncRecord?.activeRecord(
        recordID: String,
        entityType: String,
        revision: Long,
        now: String,
        payload: FullRecordPayload,
    ): FullSyncRecord {
        val hash = payload.contentHash()
        if (this != null && !tombstone && this.payload == payload && contentHash == hash) return this
        return FullSyncRecord(
            recordID = recordID,
            entityType = entityType,
            revision = revision,
            updatedAt = now,
            tombstone = false,
            contentHash = hash,
            provenanceID = this?.provenanceID,
            payload = payload,
        )
    }

    /**
     * Idempotent: a record that is already deleted is returned unchanged and keeps its old
     * revision. Otherwise the ID, type and provenance are kept, the payload is dropped, and the
     * new revision and time are set.
     */
    private fun FullSyncRecord.tombstone(
        revision: Long,
        now: String,
    ): FullSyncRecord {
        if (tombstone) return this
        // A deleted record hashes like an empty payload.
        val seed = JsonObject(emptyMap())
        val hash = CanonicalJson.sha256(seed)
        return FullSyncRecord(recordID, entityType, revision, now, true, hash, now, provenanceID, null)
    }

    /**
     * Copies the receiver and applies incoming: JsonNull removes the key, a non-null primitive
     * overwrites it, and objects and arrays are skipped. For example, {a:1, b:2} merged with {a:3,
     * b:null, c:[1]} gives {a:3}. JsonNull is tested first because it is itself a primitive with
     * null content, and the second branch alone would skip it instead of removing the key.
     */
    private fun JsonObject.mergeScalars(incoming: JsonObject): JsonObject =
        buildMap {
            putAll(this@mergeScalars)
            incoming.forEach { (key, value) ->
                when {
                    value is JsonNull -> remove(key)
                    value is JsonPrimitive && value.contentOrNull != null -> put(key, value)
                    else -> Unit
                }
            }
        }
            .let(::JsonObject)

    /**
     * Removes every relationship target that is not a live record in any collection; a key whose
     * targets are all gone stays with an empty list. Tombstoned and payload-less records are left
     * alone. An untouched record keeps its instance through activeRecord, so only collections with
     * a dropped link get a new instance and the new revision.
     */
    private fun unlinkDeletedRelationships(
        initial: FullAccountCollections,
        revision: Long,
        now: String,
    ): FullAccountCollections {
        val live =
            listOf(initial.profile, initial.calendar, initial.logbook, initial.documents, initial.payroll, initial.preferences)
                .flatMap { it.records }
                .filterNot(FullSyncRecord::tombstone)
                .map(FullSyncRecord::recordID)
                .toSet()
        fun cleaned(collection: FullSyncCollection): FullSyncCollection {
            val records =
                collection.records.map { record ->
                    val payload = record.payload
                    if (record.tombstone || payload == null) {
                        record
                    } else {
                        record.activeRecord(
                            recordID = record.recordID,
                            entityType = record.entityType,
                            revision = revision,
                            now = now,
                            payload =
                                payload.copy(relationships = payload.relationships.mapValues { (_, ids) -> ids.filter(live::contains) }),
                        )
                    }
                }
            return if (records == collection.records) collection else FullSyncCollection(revision, records)
        }
        return FullAccountCollections(
            profile = cleaned(initial.profile),
            calendar = cleaned(initial.calendar),
            logbook = cleaned(initial.logbook),
            documents = cleaned(initial.documents),
            payroll = cleaned(initial.payroll),
            preferences = cleaned(initial.preferences),
        )
    }

    /**
     * Merges only CALENDAR_FIELDS from the payload and then derives the local dates. The start
     * date takes operationalDate, then startDate, then the merged startLocalDate.
     */
    private fun calendarAttributes(
        previous: JsonObject,
        incoming: JsonObject,
        recordID: String,
        now: String,
    ): JsonObject {
        val attributes = previous.mergeScalars(JsonObject(incoming.filterKeys { it in CALENDAR_FIELDS })).toMutableMap()
        val startDate = incoming.scalar("operationalDate") ?: incoming.scalar("startDate") ?: attributes.scalar("startLocalDate")
        if (startDate != null) attributes["startLocalDate"] = JsonPrimitive(startDate)
        // The end date follows a changed end instant, then explicit dates, then the start date.
        val endFromUTC =
            if (incoming.scalar("endUTC") != previous.scalar("endUTC")) incoming.scalar("endUTC")?.let(::utcDate) else null
        // endFromUTC is null when endUTC is unchanged or unparseable. A payload that repeats the
        // stored endUTC therefore does not overwrite an end date set by hand.
        val endDate = endFromUTC ?: incoming.scalar("endDate") ?: attributes.scalar("endLocalDate") ?: startDate
        if (endDate != null) attributes["endLocalDate"] = JsonPrimitive(endDate)
        // Defaults apply only to a record with no previous attributes, and putIfAbsent keeps any
        // value the payload supplied.
        if (previous.isEmpty()) {
            attributes.putIfAbsent("stableID", JsonPrimitive(recordID))
            attributes.putIfAbsent("activityType", JsonPrimitive("manual"))
            attributes.putIfAbsent("sourceKind", JsonPrimitive("manual"))
            attributes.putIfAbsent("timeZoneIdentifier", JsonPrimitive("UTC"))
            attributes.putIfAbsent("title", JsonPrimitive("Actividad"))
            attributes.putIfAbsent("createdAt", JsonPrimitive(now))
        }
        // updatedAt moves to now only when something differs from the stored attributes. An
        // identical payload then yields identical attributes and activeRecord keeps the record.
        // Any updatedAt sent in the payload is overwritten whenever something changed.
        if (JsonObject(attributes) != previous) attributes["updatedAt"] = JsonPrimitive(now)
        return JsonObject(attributes)
    }

    /**
     * Follows the same pattern as calendarAttributes for the flight, restricted to FLIGHT_FIELDS.
     * operationalDate wins over operationalLocalDate. The registration swap needs isSimulator to
     * be the JSON boolean true; the string "true" does not match. On a new flight, stableID
     * defaults to the ID passed in and createdAt to now.
     */
    private fun logbookFlightAttributes(
        previous: JsonObject,
        incoming: JsonObject,
        recordID: String,
        now: String,
    ): JsonObject {
        val attributes = previous.mergeScalars(JsonObject(incoming.filterKeys { it in FLIGHT_FIELDS })).toMutableMap()
        val operationalDate = incoming.scalar("operationalDate") ?: incoming.scalar("operationalLocalDate")
        if (operationalDate != null) attributes["operationalLocalDate"] = JsonPrimitive(operationalDate)
        // Simulator sessions may carry their device registration instead of an aircraft one.
        if (incoming["isSimulator"] == JsonPrimitive(true) && incoming.scalar("aircraftRegistration").isNullOrBlank()) {
            incoming.scalar("fstdRegistration")?.let { attributes["aircraftRegistration"] = JsonPrimitive(it) }
        }
        if (previous.isEmpty()) {
            attributes.putIfAbsent("stableID", JsonPrimitive(recordID))
            attributes.putIfAbsent("createdAt", JsonPrimitive(now))
        }
        if (JsonObject(attributes) != previous) attributes["updatedAt"] = JsonPrimitive(now)
        return JsonObject(attributes)
    }

    /**
     * Builds attributes for a timing or totals child, merging only the field set of that
     * relationship; any other relationship name throws. The ID attribute is added once, from the
     * same relatedIdentity that canonicalRelatedID hashes into the child's record ID.
     */
    private fun logbookRelatedAttributes(
        relationship: String,
        previous: JsonObject,
        incoming: JsonObject,
        rootID: String,
        flight: JsonObject,
        previousFlight: JsonObject,
        now: String,
    ): JsonObject {
        val fields =
            when (relationship) {
                "scheduledTiming" -> SCHEDULED_TIMING_FIELDS
                "actualTiming" -> ACTUAL_TIMING_FIELDS
                "totals" -> TOTALS_FIELDS
                else -> error("full-snapshot/unknown-related-record")
            }
        val attributes = previous.mergeScalars(JsonObject(incoming.filterKeys { it in fields })).toMutableMap()
        attributes.putIfAbsent(
            if (relationship == "totals") "totalsID" else "timingID",
            JsonPrimitive(relatedIdentity(rootID, relationship)),
        )
        if (relationship != "totals") {
            // The date context comes from the nested payload, then the flight payload's dates,
            // then the stored flight date. putIfAbsent means a context that is already stored, or
            // merged from the nested dateContextLocalDate, is never replaced by this chain.
            val dateContext =
                incoming.scalar("dateContext")
                    ?: incoming.scalar("dateContextLocalDate")
                    ?: flight.scalar("operationalDate")
                    ?: flight.scalar("operationalLocalDate")
                    ?: previousFlight.scalar("operationalLocalDate")
            if (dateContext != null) attributes.putIfAbsent("dateContextLocalDate", JsonPrimitive(dateContext))
            // timeZoneIdentifier is read from the flight payload, although FLIGHT_FIELDS does not
            // list it, so it reaches only these timing records, and only when the child has none.
            val timeZone = flight.scalar("timeZoneIdentifier") ?: previous.scalar("timeZoneIdentifier") ?: "UTC"
            attributes.putIfAbsent("timeZoneIdentifier", JsonPrimitive(timeZone))
        }
        if (relationship == "actualTiming") {
            // origin is rewritten on every actual-timing patch: the nested source field, else the
            // stored origin, else manual. When protectedPoints is an array, all four flags are
            // set. For example, [off, on] makes offIsProtected and onIsProtected true and the
            // other two false.
            attributes["origin"] = JsonPrimitive(incoming.scalar("source") ?: attributes.scalar("origin") ?: "manual")
            (incoming["protectedPoints"] as? JsonArray)?.let { points ->
                val protectedPoints = points.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.toSet()
                listOf("off", "takeoff", "landing", "on").forEach { point ->
                    attributes["${point}IsProtected"] = JsonPrimitive(point in protectedPoints)
                }
            }
            // Only actual timing gets updatedAt; ACTUAL_TIMING_FIELDS is the one timing set that
            // lists it.
            if (JsonObject(attributes) != previous) attributes["updatedAt"] = JsonPrimitive(now)
        }
        return JsonObject(attributes)
    }

    /**
     * Upserts one logbook.night-calculation record per nightRecords row that has a calculationID;
     * other rows are skipped. The stored record is looked up by calculationID across the whole
     * logbook list, not just among this flight's links. The listed fields are overwritten from the
     * row, with defaults, and other stored attributes stay. New IDs are appended to
     * nightCalculations, and IDs of rows left out of the payload stay linked.
     */
    private fun MutableList<FullSyncRecord>.patchNightCalculations(
        incoming: JsonObject,
        relationships: MutableMap<String, List<String>>,
        rootID: String,
        revision: Long,
        now: String,
    ): Boolean {
        val rows = incoming["nightRecords"] as? JsonArray ?: return false
        val ids = relationships["nightCalculations"].orEmpty().toMutableList()
        var changed = false
        rows.forEach { row ->
            val source = row as? JsonObject ?: return@forEach
            val calculationKey = source.scalar("calculationID") ?: return@forEach
            val existing =
                firstOrNull {
                    it.entityType == "logbook.night-calculation" && it.payload?.attributes?.scalar("calculationID") == calculationKey
                }
            val id = existing?.recordID ?: canonicalRecordID("logbook.night-calculation", calculationKey)
            val attributes =
                (existing?.payload?.attributes ?: JsonObject(emptyMap())).toMutableMap().also {
                    it["calculationID"] = JsonPrimitive(calculationKey)
                    it["calculatedAt"] = JsonPrimitive(source.scalar("calculatedAt") ?: now)
                    it["calculationVersion"] = JsonPrimitive(source.scalar("calculationVersion") ?: source.scalar("version") ?: "android-v1")
                    // Takes the raw element from minutes or computedMinutes, so it is not limited
                    // to primitives; it is 0 when both are absent.
                    it["computedMinutes"] = source["minutes"] ?: source["computedMinutes"] ?: JsonPrimitive(0)
                    it["method"] = JsonPrimitive(source.scalar("method") ?: "manual")
                    it["source"] = JsonPrimitive(source.scalar("source") ?: "android")
                    // An explicit verificationState wins. Otherwise only state confirmed maps to
                    // confirmed, and anything else, including no state, maps to unverified.
                    it["verificationState"] = JsonPrimitive(source.scalar("verificationState") ?: if (source.scalar("state") == "confirmed") "confirmed" else "unverified")
                    (source["confirmedAt"] as? JsonPrimitive)?.let { value -> it["confirmedAt"] = value }
                }.let(::JsonObject)
            changed =
                upsertRelated(
                    this,
                    existing,
                    id,
                    "logbook.night-calculation",
                    FullRecordPayload(attributes, mapOf("flight" to listOf(rootID))),
                    revision,
                    now,
                ) || changed
            // Linking a new ID counts as a change even when the record itself was already stored
            // unchanged.
            if (id !in ids) {
                ids += id
                changed = true
            }
        }
        // Written only when the list is non-empty, so a flight with no night links does not gain
        // an empty key.
        if (ids.isNotEmpty()) relationships["nightCalculations"] = ids
        return changed
    }

    /**
     * Links the flight to the roster calendar record named by sourceCalendarRecordID. Nothing is
     * written when a live linked source already has roster kind and that sourceRecordID. Otherwise
     * a source record derived from the flight ID and the calendar ID is upserted with fixed
     * confidence and precedence, and added to sources if it is not there yet.
     */
    private fun MutableList<FullSyncRecord>.patchRosterFlightSource(
        incoming: JsonObject,
        relationships: MutableMap<String, List<String>>,
        rootID: String,
        revision: Long,
        now: String,
    ): Boolean {
        val sourceRecordID = incoming.scalar("sourceCalendarRecordID") ?: return false
        val sourceIDs = relationships["sources"].orEmpty()
        val existingRosterSource =
            sourceIDs
                .mapNotNull { id -> firstOrNull { it.recordID == id && !it.tombstone } }
                .firstOrNull {
                    val attributes = it.payload?.attributes ?: return@firstOrNull false
                    attributes.scalar("sourceKind") == "roster" &&
                        attributes.scalar("sourceRecordID") == sourceRecordID
                }
        if (existingRosterSource != null) return false
        // Joins both IDs with a NUL separator before hashing and keeps 32 hex characters. The
        // separator keeps pairs such as (ab, c) and (a, bc) apart, and the same pair always yields
        // the same record.
        val sourceLinkID =
            "logbook:roster-source:" + sha256("$rootID\u0000$sourceRecordID").take(32)
        val targetID = canonicalRecordID("logbook.flight-source", sourceLinkID)
        val payload =
            FullRecordPayload(
                attributes =
                    buildJsonObject {
                        put("sourceLinkID", sourceLinkID)
                        put("sourceKind", "roster")
                        put("sourceRecordID", sourceRecordID)
                        put("observedAt", now)
                        put("confidence", 1.0)
                        put("isAuthoritative", false)
                        put("precedence", 0)
                    },
                relationships = mapOf("flight" to listOf(rootID)),
            )
        val changed =
            upsertRelated(
                records = this,
                previous = firstOrNull { it.recordID == targetID },
                id = targetID,
                entityType = "logbook.flight-source",
                payload = payload,
                revision = revision,
                now = now,
            )
        relationships["sources"] = if (targetID in sourceIDs) sourceIDs else sourceIDs + targetID
        // Reports a change when the record was written or when the link is new.
        return changed || targetID !in sourceIDs
    }

    /**
     * Stores a drawn signature as signature, stroke and point records. A missing or empty trace
     * changes nothing, and so does a trace equal to the one rebuilt from the flight's live android
     * signature. Past those checks, IDs come from the signature key and positions, so a redraw
     * reuses records by index, unused old strokes and points are tombstoned, and the method
     * reports true.
     */
    private fun MutableList<FullSyncRecord>.patchSignature(
        incoming: JsonObject,
        relationships: MutableMap<String, List<String>>,
        rootID: String,
        signerName: String,
        revision: Long,
        now: String,
    ): Boolean {
        val interaction = incoming["signatureTrace"] as? JsonArray ?: return false
        if (interaction.isEmpty()) return false
        val signatureIDs = relationships["signatures"].orEmpty()
        val existing =
            signatureIDs
                .mapNotNull { id -> firstOrNull { it.recordID == id && !it.tombstone } }
                .firstOrNull { it.payload?.attributes?.scalar("source") == "android" }
        // signatureTrace rebuilds each point as x, y and a move flag that is true only on a
        // stroke's first point, so the incoming trace must have that same shape to compare equal.
        if (existing != null && existing.signatureTrace(this) == interaction) return false
        // An existing signature keeps its key and record ID; otherwise both are derived from the
        // flight ID.
        val signatureKey = existing?.payload?.attributes?.scalar("signatureID") ?: relatedIdentity(rootID, "signature")
        val signatureID = existing?.recordID ?: canonicalRecordID("logbook.signature", signatureKey)
        // Read before the upserts below, while stroke point lists are still the previous ones.
        val previouslyOwnedIDs = existing?.ownedSignatureRecordIDs(this).orEmpty()
        // A point flagged with "move" starts a new stroke.
        val strokeGroups = mutableListOf<MutableList<JsonObject>>()
        // The first object opens a stroke even without move, and non-object entries are skipped.
        // Points p0(move), p1, p2(move), p3 give the strokes [p0, p1] and [p2, p3].
        interaction.forEach { point ->
            val coordinate = point as? JsonObject ?: return@forEach
            if (strokeGroups.isEmpty() || coordinate["move"] == JsonPrimitive(true)) strokeGroups.add(mutableListOf())
            strokeGroups.last() += coordinate
        }
        // A stroke's points are upserted before the stroke itself, so its points relationship
        // lists records that already exist. Stroke 1, point 0 has the key
        // signatureKey:stroke:1:point:0.
        val desiredStrokeIDs =
            strokeGroups.mapIndexed { strokeIndex, points ->
                val strokeKey = "$signatureKey:stroke:$strokeIndex"
                val strokeID = canonicalRecordID("logbook.signature-stroke", strokeKey)
                val pointIDs =
                    points.mapIndexed { pointIndex, point ->
                        val pointKey = "$strokeKey:point:$pointIndex"
                        val pointID = canonicalRecordID("logbook.signature-point", pointKey)
                        // x and y must be JSON primitives and are stored as given; a point missing
                        // either one aborts the batch.
                        val x = requireNotNull(point["x"] as? JsonPrimitive) { "full-snapshot/invalid-signature-x" }
                        val y = requireNotNull(point["y"] as? JsonPrimitive) { "full-snapshot/invalid-signature-y" }
                        upsertRelated(
                            this,
                            firstOrNull { it.recordID == pointID },
                            pointID,
                            "logbook.signature-point",
                            FullRecordPayload(
                                attributes =
                                    buildJsonObject {
                                        put("pointID", pointKey)
                                        put("ordering", pointIndex)
                                        put("x", x)
                                        put("y", y)
                                    },
                                relationships = mapOf("stroke" to listOf(strokeID)),
                            ),
                            revision,
                            now,
                        )
                        pointID
                    }
                upsertRelated(
                    this,
                    firstOrNull { it.recordID == strokeID },
                    strokeID,
                    "logbook.signature-stroke",
                    FullRecordPayload(
                        attributes =
                            buildJsonObject {
                                put("strokeID", strokeKey)
                                put("ordering", strokeIndex)
                            },
                        relationships = mapOf("signature" to listOf(signatureID), "points" to pointIDs),
                    ),
                    revision,
                    now,
                )
                strokeID
            }
        // Obsolete means owned by the previous signature but neither a desired stroke nor a point
        // of one. The desired strokes' point lists are read after the upserts above, so they are
        // the new ones.
        val obsoleteIDs = previouslyOwnedIDs - desiredStrokeIDs.toSet() - desiredStrokeIDs
            .flatMap { stroke ->
                firstOrNull { it.recordID == stroke }?.payload?.relationships?.get(
                    "points",
                ).orEmpty()
            }.toSet()
        // For example, an old signature with strokes 0 to 2 redrawn with two strokes tombstones
        // stroke 2 and its points. If stroke 0 also shrinks from five points to three, its points
        // 3 and 4 go too.
        replaceAll { if (it.recordID in obsoleteIDs) it.tombstone(revision, now) else it }
        // The signature attributes are rewritten in full each time. signerName is the profile name
        // read at the start of apply, and signedAt falls back to now.
        val payload =
            FullRecordPayload(
                attributes =
                    buildJsonObject {
                        put("signatureID", signatureKey)
                        put("signerName", signerName)
                        put("reason", "Firma del vuelo")
                        put("source", "android")
                        put("signedAt", incoming.scalar("signedAt") ?: now)
                        put("method", "drawn")
                        put("status", "active")
                        put("isRevoked", false)
                    },
                relationships = mapOf("flight" to listOf(rootID), "strokes" to desiredStrokeIDs),
            )
        upsertRelated(this, existing, signatureID, "logbook.signature", payload, revision, now)
        // The signature ID is appended only if missing; the flight's other signatures stay linked.
        val ids = relationships["signatures"].orEmpty()
        relationships["signatures"] = if (signatureID in ids) ids else ids + signatureID
        return true
    }

    /**
     * Keeps the flight's endorsement text in a single android-free-text record. The current text
     * is that record's text. If the record is missing or its text is blank, it is the non-blank
     * text or title of each live linked endorsement, joined by newlines. So endorsements A and B
     * read as A, newline, B, and a desired text equal to that writes nothing.
     */
    private fun MutableList<FullSyncRecord>.patchEndorsements(
        incoming: JsonObject,
        relationships: MutableMap<String, List<String>>,
        rootID: String,
        revision: Long,
        now: String,
    ): Boolean {
        val desired = incoming.scalar("endorsementsText") ?: return false
        val endorsementIDs = relationships["endorsements"].orEmpty()
        val endorsements = endorsementIDs.mapNotNull { id -> firstOrNull { it.recordID == id && !it.tombstone } }
        val freeText = endorsements.firstOrNull { it.payload?.attributes?.scalar("kind") == "android-free-text" }
        val current =
            freeText?.payload?.attributes?.scalar("text")
                ?: endorsements.mapNotNull { it.payload?.attributes?.scalar("text") ?: it.payload?.attributes?.scalar("title") }.filter(String::isNotBlank).joinToString("\n")
        if (current == desired) return false
        val key = freeText?.payload?.attributes?.scalar("endorsementID") ?: relatedIdentity(rootID, "endorsement-text")
        val id = freeText?.recordID ?: canonicalRecordID("logbook.endorsement", key)
        val payload =
            FullRecordPayload(
                attributes =
                    buildJsonObject {
                        put("endorsementID", key)
                        put("createdAt", now)
                        // The issue date prefers the flight payload's operational dates, then the
                        // UTC date of now, then a fixed date when now does not parse.
                        put("issueLocalDate", incoming.scalar("operationalDate") ?: incoming.scalar("operationalLocalDate") ?: utcDate(now) ?: "1970-01-01")
                        put("kind", "android-free-text")
                        put("source", "android")
                        put("title", "Anotación del usuario")
                        put("text", desired)
                    },
                relationships = mapOf("flight" to listOf(rootID)),
            )
        val changed = upsertRelated(this, freeText, id, "logbook.endorsement", payload, revision, now)
        relationships["endorsements"] = if (id in endorsementIDs) endorsementIDs else endorsementIDs + id
        return changed || id !in endorsementIDs
    }

    /**
     * Writes a derived child record into the list and reports whether anything changed. previous
     * serves only as the base for activeRecord: the slot is found again by id, so a record with
     * that ID is replaced in place and an absent one is appended.
     */
    private fun upsertRelated(
        records: MutableList<FullSyncRecord>,
        previous: FullSyncRecord?,
        id: String,
        entityType: String,
        payload: FullRecordPayload,
        revision: Long,
        now: String,
    ): Boolean {
        val next = previous.activeRecord(id, entityType, revision, now, payload)
        if (next == previous) return false
        val index = records.indexOfFirst { it.recordID == id }
        if (index >= 0) records[index] = next else records += next
        return true
    }

    /**
     * Collects the strokes linked to this signature and the points linked to those strokes,
     * tombstoned or not. patchSignature calls it before rewriting the strokes so the old point
     * lists are captured.
     */
    private fun FullSyncRecord.ownedSignatureRecordIDs(records: List<FullSyncRecord>): Set<String> {
        val strokeIDs = payload?.relationships?.get("strokes").orEmpty()
        val pointIDs =
            strokeIDs.flatMap { stroke ->
                records.firstOrNull { it.recordID == stroke }?.payload?.relationships?.get(
                    "points",
                ).orEmpty()
            }
        return (strokeIDs + pointIDs).toSet()
    }

    /**
     * Rebuilds a trace from live strokes and points in relationship order. A point without x or y
     * is skipped. move is true only at point index 0 of each stroke, counted before skips, so a
     * stroke whose first point is deleted has no move flag set.
     */
    private fun FullSyncRecord.signatureTrace(records: List<FullSyncRecord>): JsonArray =
        buildJsonArray {
            payload?.relationships?.get("strokes").orEmpty().forEach { strokeID ->
                val stroke = records.firstOrNull { it.recordID == strokeID && !it.tombstone } ?: return@forEach
                stroke.payload?.relationships?.get("points").orEmpty().forEachIndexed { index, pointID ->
                    val point = records.firstOrNull { it.recordID == pointID && !it.tombstone }?.payload?.attributes ?: return@forEachIndexed
                    add(
                        buildJsonObject {
                            put("x", point["x"] ?: return@forEachIndexed)
                            put("y", point["y"] ?: return@forEachIndexed)
                            put("move", index == 0)
                        },
                    )
                }
            }
        }

    /**
     * Replaces the record at index, or appends it when index is -1. Returns the same collection
     * and false when the record already there equals the replacement; a new collection gets the
     * given revision.
     */
    private fun FullSyncCollection.replaceRecord(
        index: Int,
        replacement: FullSyncRecord,
        revision: Long,
    ): Pair<FullSyncCollection, Boolean> {
        val next = records.getOrNull(index)
        if (next == replacement) return this to false
        val changed = records.toMutableList()
        if (index >= 0) changed[index] = replacement else changed += replacement
        return FullSyncCollection(revision, changed) to true
    }

    /**
     * Deterministic: the same entity type and identity always give the same record:<64 hex> ID,
     * which is how the patchers find records they created earlier. The NUL separator keeps the
     * type and the identity from running together.
     */
    private fun canonicalRecordID(
        entityType: String,
        identity: String,
    ): String = "record:${sha256("$entityType\u0000$identity")}"

    private fun canonicalRelatedID(
        rootID: String,
        relationship: String,
        entityType: String,
    ): String = canonicalRecordID(entityType, relatedIdentity(rootID, relationship))

    /**
     * Keeps only the first 32 hex characters of the root ID's hash, so the identity has the same
     * length whatever the root ID is.
     */
    private fun relatedIdentity(
        rootID: String,
        relationship: String,
    ): String = "logbook:$relationship:${sha256(rootID).take(32)}"

    /**
     * Returns null for a missing key, a non-primitive value, JSON null or a blank string, so
     * callers treat a blank value like an absent one.
     */
    private fun Map<String, JsonElement>.scalar(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotBlank)

    /**
     * Returns the UTC calendar date of an ISO instant string, or null instead of throwing when
     * parsing fails.
     */
    private fun utcDate(instant: String): String? =
        runCatching {
            Instant
                .parse(instant)
                .atZone(ZoneOffset.UTC)
                .toLocalDate()
                .toString()
        }.getOrNull()

    /**
     * Hashes the serialized payload, attributes and relationships together, with the same
     * CanonicalJson.sha256 that tombstone uses for its empty seed.
     */
    private fun FullRecordPayload.contentHash(): String =
        CanonicalJson.sha256(Json.encodeToJsonElement(FullRecordPayload.serializer(), this))

    /**
     * Lowercase hex of the SHA-256 of the UTF-8 bytes; %02x gives two digits per byte, 64
     * characters in all.
     */
    private fun sha256(value: String): String =
        MessageDigest
            .getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    private companion object {
        /**
         * Calendar keys accepted from a payload; any other payload key is ignored by the merge.
         */
        val CALENDAR_FIELDS =
            setOf(
                "activityType",
                "code",
                "createdAt",
                "detail",
                "endLocalClock",
                "endLocalDate",
                "endUTC",
                "isHidden",
                "isTombstoned",
                "location",
                "sourceIdentity",
                "sourceKind",
                "stableID",
                "startLocalClock",
                "startLocalDate",
                "startUTC",
                "timeZoneIdentifier",
                "title",
                "updatedAt",
            )
        /**
         * Flight keys merged from the payload. Nested timing, totals, night, source, signature and
         * endorsement data arrive under other keys and go to child records instead.
         */
        val FLIGHT_FIELDS =
            setOf(
                "aircraftRegistration",
                "aircraftManufacturer",
                "aircraftModel",
                "aircraftTypeCode",
                "aircraftVariant",
                "approachType",
                "areTotalsProtected",
                "arrivalIATA",
                "autoland",
                "createdAt",
                "departureIATA",
                "diversionIATA",
                "actualConfidence",
                "flightNumber",
                "flightRules",
                "fstdLocalDate",
                "fstdType",
                "isActualTimingProtected",
                "isPilotConfirmed",
                "isSigned",
                "isSimulator",
                "isVerified",
                "operationType",
                "operationalLocalDate",
                "operatorName",
                "pilotInCommandName",
                "remarks",
                "role",
                "scheduleConfidence",
                "stableID",
                "status",
                "updatedAt",
            )
        /**
         * Scheduled timing keys. The set has no updatedAt, so scheduled timings are never stamped
         * with one.
         */
        val SCHEDULED_TIMING_FIELDS =
            setOf(
                "dateContextLocalDate",
                "landingUTC",
                "landingZ",
                "reportUTC",
                "offUTC",
                "offZ",
                "onUTC",
                "onZ",
                "releaseUTC",
                "takeoffUTC",
                "takeoffZ",
                "timeZoneIdentifier",
                "timingID",
            )
        val ACTUAL_TIMING_FIELDS =
            setOf(
                "confirmationState",
                "dateContextLocalDate",
                "landingIsProtected",
                "landingUTC",
                "landingZ",
                "offIsProtected",
                "offUTC",
                "offZ",
                "onIsProtected",
                "onUTC",
                "onZ",
                "origin",
                "takeoffIsProtected",
                "takeoffUTC",
                "takeoffZ",
                "timeZoneIdentifier",
                "timingID",
                "updatedAt",
            )
        /**
         * Totals keys; totals get neither a date context nor a time zone.
         */
        val TOTALS_FIELDS =
            setOf(
                "blockMinutes",
                "approachCount",
                "dualMinutes",
                "fiMinutes",
                "flightMinutes",
                "fstdMinutes",
                "hoodMinutes",
                "instructorMinutes",
                "instrumentMinutes",
                "landingCount",
                "landingDayCount",
                "landingNightCount",
                "multiEngineMinutes",
                "multiPilotMinutes",
                "nightMinutes",
                "picMinutes",
                "picusMinutes",
                "sicMinutes",
                "singleEngineMinutes",
                "simulatorMinutes",
                "takeoffCount",
                "takeoffDayCount",
                "takeoffNightCount",
                "totalsID",
            )
        /**
         * Relationships followed from a deleted flight; targets under any other key, such as
         * profile, survive the delete.
         */
        val FLIGHT_OWNED_RELATIONSHIPS =
            setOf(
                "actualTiming", "auditEntries", "crewMembers", "endorsements", "ftlRecords", "identifiers",
                "instructionRecords", "mcduTimings", "nightCalculations", "scheduledTiming", "signatures",
                "sources", "totals",
            )
        /**
         * Links a logbook child owns when its flight is deleted; child types not listed here own
         * nothing.
         */
        val LOGBOOK_CHILD_OWNED_RELATIONSHIPS =
            mapOf(
                "logbook.audit-entry" to setOf("changes"),
                "logbook.signature" to setOf("strokes"),
                "logbook.signature-stroke" to setOf("points"),
            )
        /**
         * Each triple is the payload field, the relationship name on the flight, and the entity
         * type given to a newly created child.
         */
        val NESTED_LOGBOOK_FIELDS =
            listOf(
                Triple("scheduledTiming", "scheduledTiming", "logbook.scheduled-timing"),
                Triple("actualTiming", "actualTiming", "logbook.actual-timing"),
                Triple("totals", "totals", "logbook.totals"),
            )
    }
}
