/*
 * Recovers every file in a private-file manifest into a fresh, randomly named directory under the
 * root. For each file it uses a local copy whose size and SHA-256 match the manifest. Otherwise it
 * downloads the ciphertext from Google Drive and decrypts it with the account key. The Drive grant
 * and connection ID are fetched lazily, at most once per recovery, and reused for later files. Any
 * failure deletes the recovery directory and rethrows. Calling release with the returned recovery
 * deletes that directory later.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.model.contracts.PrivateFileManifest
import com.welvinix.core.model.contracts.PrivateFileStorage
import com.welvinix.core.model.contracts.PrivateManifestFile
import com.welvinix.core.network.drive.DriveBinaryClient
import com.welvinix.core.network.drive.DriveBinaryDownloadClient
import com.welvinix.core.network.drive.DriveBinaryDownloadResult
import com.welvinix.core.network.drive.GoogleDriveAccessGrant
import com.welvinix.core.security.PrivateFileCipherContext
import com.welvinix.core.security.PrivateFileStreamingCipher
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Base64
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID

class GoogleDrivePrivateFileResolver(
    private val rootDirectory: Path,
    private val localFileProvider: suspend (PrivateManifestFile) -> Path?,
    private val grantProvider: suspend () -> GoogleDriveAccessGrant,
    private val accountKeyProvider: suspend () -> String,
    private val drive: DriveBinaryClient,
    private val download: DriveBinaryDownloadClient,
    private val cipher: PrivateFileStreamingCipher = PrivateFileStreamingCipher(),
) {
    suspend fun recover(
        manifest: PrivateFileManifest,
        snapshotID: String,
        expectedOwnerUID: String,
    ): FullAccountPrivateFileRecovery {
        // The owner check comes before the key lookup or any disk access, so a mismatched manifest
        // leaves nothing behind.
        if (manifest.ownerUID != expectedOwnerUID) fail("owner-mismatch")
        if (!IDENTIFIER.matches(snapshotID)) throw IllegalArgumentException("private-file-recovery/invalid-snapshot")
        // The key is decoded before the directory exists, so an invalid key fails without creating
        // a recovery directory.
        val accountKey = accountKeyBytes(accountKeyProvider())
        Files.createDirectories(rootDirectory)
        val recoveryID = UUID.randomUUID().toString().lowercase(Locale.ROOT)
        val recoveryDirectory = rootDirectory.resolve(recoveryID).normalize()
        // The normalized path must be a direct child of the normalized root; release applies the
        // same test.
        require(recoveryDirectory.parent == rootDirectory.normalize()) { "private-file-recovery/unsafe-directory" }
        // createDirectory, unlike createDirectories, throws if the path already exists, so a
        // recovery never reuses an existing directory.
        Files.createDirectory(recoveryDirectory)
        val result = LinkedHashMap<String, Path>()
        var grant: GoogleDriveAccessGrant? = null
        var connectionID: String? = null
        try {
            // Sorting by fileID fixes the processing order, and the LinkedHashMap keeps that order
            // in the returned map.
            for (file in manifest.files.sortedBy { it.fileID }) {
                val local = localFileProvider(file)
                // A verified local file is returned at its own path and is not copied, so release
                // never deletes it.
                if (local != null && verifiedPlaintext(local, file)) {
                    result[file.fileID] = local
                    continue
                }
                val storage = file.storage as? PrivateFileStorage.GoogleDrive
                    ?: fail("source-device-required", file.fileID)
                // The grant is requested only when the first file needs a download; if every file
                // is local, no grant or connection lookup happens.
                val activeGrant = grant ?: grantProvider().also { grant = it }
                if (connectionID == null) connectionID = drive.connectionMetadata(activeGrant.accessToken).connectionID
                // Every downloaded file must carry the connection ID that the current grant
                // reports.
                if (connectionID != storage.connectionID) fail("drive-connection-changed")
                // Naming temporaries by the 64-character hex hash of the fileID keeps path
                // characters in an ID from leaving the recovery directory.
                val name = sha256("${file.fileID}".toByteArray(Charsets.UTF_8))
                val encrypted = recoveryDirectory.resolve("$name.mpg")
                val plain = recoveryDirectory.resolve("$name.plain")
                // Any result other than these four is treated as a successful download.
                when (
                    download.download(
                        storage.objectID,
                        activeGrant.accessToken,
                        encrypted,
                        storage.ciphertextByteCount,
                        storage.ciphertextSHA256,
                    )
                ) {
                    DriveBinaryDownloadResult.Absent -> fail("object-unavailable", file.fileID)
                    DriveBinaryDownloadResult.Mismatch -> fail("object-mismatch", file.fileID)
                    DriveBinaryDownloadResult.Retry -> fail("retry-required", file.fileID)
                    DriveBinaryDownloadResult.AuthorizationOrQuotaRequired ->
                        fail("authorization-or-quota-required")
                    else -> Unit
                }
                try {
                    cipher.decrypt(
                        encrypted,
                        plain,
                        accountKey,
                        PrivateFileCipherContext(
                            ownerUID = expectedOwnerUID,
                            epoch = manifest.epoch,
                            fileID = file.fileID,
                            plaintextSHA256 = file.plaintextSHA256,
                            byteCount = file.byteCount,
                        ),
                        storage.ciphertextSHA256,
                        storage.ciphertextByteCount,
                    )
                } catch (_: Exception) {
                    fail("object-mismatch", file.fileID)
                }
                // Once decrypted, the ciphertext is removed, so only the .plain file stays in the
                // directory.
                Files.deleteIfExists(encrypted)
                result[file.fileID] = plain
            }
        } catch (exception: Exception) {
            // Partial downloads and plaintexts are removed, and the original exception is rethrown
            // unchanged.
            recoveryDirectory.toFile().deleteRecursively()
            throw exception
        }
        return FullAccountPrivateFileRecovery(recoveryID, result)
    }

    fun release(recovery: FullAccountPrivateFileRecovery) {
        val identifier = recovery.recoveryID
        // Only lowercase UUIDs are accepted, which is the form recover generates; any other
        // identifier is ignored silently.
        if (identifier != identifier.lowercase(Locale.ROOT) ||
            runCatching { UUID.fromString(identifier) }.isFailure
        ) {
            return
        }
        val directory = rootDirectory.resolve(identifier).normalize()
        if (directory.parent != rootDirectory.normalize()) return
        directory.toFile().deleteRecursively()
    }

    private fun verifiedPlaintext(path: Path, file: PrivateManifestFile): Boolean {
        // Symbolic links and non-regular files are rejected without being read.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(path)) return false
        // Comparing sizes first avoids hashing a file that cannot match.
        if (Files.size(path) != file.byteCount) return false
        return sha256(path) == file.plaintextSHA256
    }

    private fun accountKeyBytes(encoded: String): ByteArray = try {
        // The key must be URL-safe Base64 that decodes to exactly 32 bytes. A decode error and a
        // wrong length both become invalid-account-key.
        Base64.getUrlDecoder().decode(encoded).also { require(it.size == 32) }
    } catch (_: Exception) {
        fail("invalid-account-key")
    }

    private fun sha256(path: Path): String =
        Files.newInputStream(path).use { input ->
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(1024 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
            // Output is lowercase hex, two characters per byte and 64 in all. The comparison with
            // the manifest is case-sensitive.
            digest.digest().joinToString("") { "%02x".format(it) }
        }

    private fun sha256(value: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(value).joinToString("") { "%02x".format(it) }

    private fun fail(code: String, fileID: String? = null): Nothing =
        throw GoogleDrivePrivateFileRecoveryException(code, fileID)

    companion object {
        // This pattern allows 8 to 220 characters in total: one letter or digit, then 7 to 219
        // letters, digits, dots, underscores, colons or hyphens.
        private val IDENTIFIER = Regex("""^[A-Za-z0-9][A-Za-z0-9._:-]{7,219}$""")
    }
}
