/*
 * Parses and validates a JSON manifest of private files, keeping the parsed JSON tree alongside
 * typed fields. The private constructor means instances come only from decode. decode checks the
 * size, the exact key sets, the format, the version, the owner and the revision, then builds each
 * entry through decodeFile. replacingStorageWithVerifiedDriveObjects rewrites every entry's
 * storage as Google Drive and runs the result back through decode, so rewritten manifests obey the
 * same rules. recoveryPlan sorts the decoded files into four lists by local verification and
 * storage location.
 */
package com.welvinix.core.model.contracts

import java.math.BigDecimal
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class PrivateFileManifest private constructor(
    private val root: JsonObject,
    val ownerUID: String,
    val epoch: String,
    val revision: Long,
    val files: List<PrivateManifestFile>,
) {
    /**
     * Re-serializes the stored tree, so the original whitespace is not kept, but every validated
     * field is.
     */
    fun encode(): String = root.toString()

    fun replacingStorageWithVerifiedDriveObjects(
        objectsByFileID: Map<String, PrivateFileStorage.GoogleDrive>,
    ): JsonObject {
        // The map's keys must equal the manifest's file IDs exactly; a missing or an extra key
        // fails. Since decode rejects duplicate IDs, this means one object per file.
        require(objectsByFileID.keys == files.map { it.fileID }.toSet()) { "files/incomplete-drive-inventory" }
        // Entries are rebuilt from the raw JSON, not from the typed list, so every field except
        // storage carries over unchanged.
        val replacements = root.getValue("files").jsonArray.map { value ->
            val file = value.jsonObject
            val replacement = objectsByFileID[file.getValue("fileID").jsonPrimitive.content]
                ?: throw IllegalArgumentException("files/missing-drive-object")
            JsonObject(
                file.toMutableMap().apply {
                    put(
                        "storage",
                        buildJsonObject {
                            put("kind", "googleDrive")
                            put("cipherFormat", replacement.cipherFormat)
                            put("connectionID", replacement.connectionID)
                            put("objectID", replacement.objectID)
                            put("ciphertextSHA256", replacement.ciphertextSHA256)
                            put("ciphertextByteCount", replacement.ciphertextByteCount)
                        },
                    )
                },
            )
        }
        // Only "files" changes: format, owner, epoch and revision are copied as they were.
        val updated = JsonObject(root.toMutableMap().apply {
            put("files", JsonArray(replacements))
        })
        // Fails with IllegalArgumentException if a replacement breaks the decode rules. For
        // example, a ciphertextByteCount other than 57 for a 1-byte file fails, as does a
        // cipherFormat other than PRIVATE_FILE_CIPHER_FORMAT.
        decode(updated.toString(), ownerUID) // re-validates the updated manifest.
        return updated
    }

    fun recoveryPlan(verifiedLocalFileIDs: Set<String>, authorizedDriveConnectionID: String?): FileRecoveryPlan {
        val verified = mutableListOf<String>()
        val ready = mutableListOf<String>()
        val needed = mutableListOf<String>()
        val needsLocal = mutableListOf<String>()
        // Each file lands in exactly one list, and the checks run in this order. A file already
        // verified locally counts as verified whatever its storage. A local-storage file without a
        // local copy goes to needsLocal. A Drive file whose connectionID equals the authorized one
        // is ready; all other Drive files are needed.
        files.forEach { file ->
            when {
                file.fileID in verifiedLocalFileIDs -> verified += file.fileID
                file.storage is PrivateFileStorage.Local -> needsLocal += file.fileID
                (file.storage as PrivateFileStorage.GoogleDrive).connectionID == authorizedDriveConnectionID -> ready += file.fileID
                else -> needed += file.fileID
            }
        }
        // Each list keeps manifest order; the argument order is verified, ready, needed,
        // needsLocal.
        return FileRecoveryPlan(verified, ready, needed, needsLocal)
    }

    companion object {
        const val PRIVATE_FILE_CIPHER_FORMAT = "AES256_GCM_HKDF_SHA256_1MB_V1"
        /**
         * 1 GiB, the largest allowed plaintext byteCount.
         */
        const val MAX_FILE_BYTES = 1_073_741_824L
        /**
         * The segment, header and tag sizes feed ciphertextByteCount only.
         */
        private const val CIPHERTEXT_SEGMENT_SIZE = 1_048_576L
        private const val HEADER_SIZE = 40L
        private const val TAG_SIZE = 16L
        /**
         * Starts with a letter or digit; 8 to 220 characters in total.
         */
        private val id = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{7,219}$")
        /**
         * Exactly 64 lowercase hex characters.
         */
        private val hash = Regex("^[a-f0-9]{64}$")
        private val driveID = Regex("^[A-Za-z0-9_-]{8,220}$")
        /**
         * Lowercase type/subtype only, for example "image/png".
         */
        private val mime = Regex("^[a-z0-9.+-]+/[a-z0-9.+-]+$")

        /**
         * Both a missing key and an extra key fail, so later getValue calls on the listed names
         * cannot throw NoSuchElementException.
         */
        private fun JsonObject.keysExactly(vararg names: String) {
            require(keys == names.toSet()) { "files/invalid-fields" }
        }

        private fun JsonObject.text(name: String): String {
            val value = getValue(name).jsonPrimitive
            // Rejects numbers, booleans and JSON null. A non-primitive value already throws in
            // jsonPrimitive.
            require(value.isString) { "files/invalid-string" }
            return value.content
        }

        private fun JsonObject.integer(name: String): Long {
            val value = getValue(name).jsonPrimitive
            // Quoted numbers are rejected, and the 64-character cap bounds the text handed to
            // BigDecimal.
            require(!value.isString && value.content.length <= 64) { "files/invalid-number" }
            // "1.0" and "1e3" give 1 and 1000; "1.5", values outside Long range, "true" and "null"
            // become files/invalid-number.
            return runCatching { BigDecimal(value.content).longValueExact() }.getOrNull()
                ?: throw IllegalArgumentException("files/invalid-number")
        }

        /**
         * A mismatch throws IllegalArgumentException with the default require message, not a
         * files/ code.
         */
        private fun JsonObject.identifier(name: String): String = text(name).also {
            require(id.matches(it))
        }

        // The first segment also carries the header; every segment carries one tag.
        private fun ciphertextByteCount(plaintextByteCount: Long): Long {
            // First segment holds 1048520 plaintext bytes and later ones 1048560. For example,
            // 1048520 bytes gives 1 segment and 1048576, while 1048521 gives 2 segments and
            // 1048521 + 40 + 32 = 1048593.
            val firstSegmentCapacity = CIPHERTEXT_SEGMENT_SIZE - HEADER_SIZE - TAG_SIZE
            val segmentCapacity = CIPHERTEXT_SEGMENT_SIZE - TAG_SIZE
            val segments = if (plaintextByteCount > firstSegmentCapacity) {
                // Ceiling division of the bytes left after the first segment.
                1L + (plaintextByteCount - firstSegmentCapacity + segmentCapacity - 1) / segmentCapacity
            } else {
                1L
            }
            return plaintextByteCount + HEADER_SIZE + segments * TAG_SIZE
        }

        private fun decodeFile(value: JsonObject): PrivateManifestFile {
            value.keysExactly(
                "fileID", "category", "recordIDs", "displayName", "mediaType",
                "plaintextSHA256", "byteCount", "storage",
            )
            val fileID = value.identifier("fileID")
            val category = value.text("category")
            // The category must be one of these five exact strings.
            require(category in setOf("roster", "logbook", "payroll", "prepayroll", "document"))
            val recordIDs = value.getValue("recordIDs").jsonArray.map {
                require(it is JsonPrimitive && it.isString && id.matches(it.content))
                it.content
            }
            // 1 to 20,000 record IDs, with no duplicates.
            require(recordIDs.size in 1..20_000 && recordIDs.distinct().size == recordIDs.size)
            val displayName = value.text("displayName")
            // Length counts code points, so a surrogate pair counts once. Characters below 0x20
            // and both slash characters are rejected.
            require(displayName.codePointCount(0, displayName.length) in 1..240 &&
                displayName.none { it.code < 0x20 || it == '/' || it == '\\' })
            val mediaType = value.text("mediaType")
            require(mediaType.length <= 100 && mime.matches(mediaType))
            val digest = value.text("plaintextSHA256")
            require(hash.matches(digest))
            val byteCount = value.integer("byteCount")
            // Zero-byte files are rejected.
            require(byteCount in 1..PrivateFileManifest.MAX_FILE_BYTES)
            val storageValue = value.getValue("storage").jsonObject
            val storage = when (storageValue.text("kind")) {
                "local" -> {
                    storageValue.keysExactly("kind", "sourceInstallationID")
                    PrivateFileStorage.Local(storageValue.identifier("sourceInstallationID"))
                }
                "googleDrive" -> {
                    storageValue.keysExactly(
                        "kind", "cipherFormat", "connectionID", "objectID",
                        "ciphertextSHA256", "ciphertextByteCount",
                    )
                    val format = storageValue.text("cipherFormat")
                    require(format == PrivateFileManifest.PRIVATE_FILE_CIPHER_FORMAT) {
                        "files/unsupported-cipher"
                    }
                    val objectID = storageValue.text("objectID")
                    require(driveID.matches(objectID))
                    val ciphertextDigest = storageValue.text("ciphertextSHA256")
                    require(hash.matches(ciphertextDigest))
                    val ciphertextLength = storageValue.integer("ciphertextByteCount")
                    // Must match the size derived from byteCount, so the plaintext and ciphertext
                    // sizes cannot disagree.
                    require(ciphertextLength == ciphertextByteCount(byteCount))
                    PrivateFileStorage.GoogleDrive(
                        connectionID = storageValue.identifier("connectionID"),
                        objectID = objectID,
                        cipherFormat = format,
                        ciphertextSHA256 = ciphertextDigest,
                        ciphertextByteCount = ciphertextLength,
                    )
                }
                else -> throw IllegalArgumentException("files/unsupported-storage")
            }
            return PrivateManifestFile(
                fileID, category, recordIDs, displayName, mediaType,
                digest, byteCount, storage,
            )
        }

        fun decode(source: String, expectedOwnerUID: String): PrivateFileManifest {
            // The limit is 16 MiB of UTF-8 bytes, not characters.
            require(source.toByteArray(Charsets.UTF_8).size <= 16 * 1024 * 1024) { "files/manifest-too-large" }
            // Malformed JSON throws from the parser; a non-object top level throws in jsonObject.
            val root = Json.parseToJsonElement(source).jsonObject
            root.keysExactly("format", "schemaVersion", "ownerUID", "epoch", "revision", "files")
            require(root.text("format") == "mi-progra-private-files") { "files/unsupported-format" }
            // Only schema version 1 is accepted.
            require(root.integer("schemaVersion") == 1L) { "files/unsupported-version" }
            val owner = root.identifier("ownerUID")
            require(owner == expectedOwnerUID) { "files/owner-mismatch" }
            val epoch = root.identifier("epoch")
            val revision = root.integer("revision")
            // Between 1 and 2^53 − 1 inclusive.
            require(revision in 1..<9_007_199_254_740_992L)
            val fileValues = root.getValue("files").jsonArray
            // At most 20,000 files; an empty list is allowed.
            require(fileValues.size <= 20_000)
            val files = fileValues.map { decodeFile(it.jsonObject) }
            require(files.map { it.fileID }.distinct().size == files.size) { "files/duplicate-file" }
            // The parsed root is kept for encode and for the storage rewrite.
            return PrivateFileManifest(root, owner, epoch, revision, files)
        }
    }
}
