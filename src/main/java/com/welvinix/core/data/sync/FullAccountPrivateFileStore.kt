/*
 * Copies recovered private files into one generation directory per snapshot under the root,
 * checking each file against the manifest. install first checks that the manifest, snapshot and
 * recovery agree. If a generation already exists, it verifies and returns it. Otherwise it fills a
 * random staging directory, flushes and hashes each copy, then moves staging into place and
 * verifies the result. All paths pass through safeResolve, so they stay under the root. discard
 * removes a generation found by the same hashed name.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.model.contracts.AccountSnapshotV4
import com.welvinix.core.model.contracts.PrivateFileManifest
import com.welvinix.core.model.contracts.PrivateManifestFile
import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.UUID

/**
 * Stores recovered private-file plaintext on this device, one verified generation directory per snapshot.
 */
class FullAccountPrivateFileStore(private val rootDirectory: Path) {
    fun install(
        snapshot: AccountSnapshotV4,
        manifest: PrivateFileManifest,
        recovery: FullAccountPrivateFileRecovery,
    ): List<InstalledPrivateFile> {
        // The manifest must match the snapshot's owner and sync epoch, and the recovery must hold
        // exactly the manifest's file IDs, no more and no fewer.
        require(manifest.ownerUID == snapshot.ownerUID && manifest.epoch == snapshot.syncEpoch)
        require(recovery.filesByID.keys == manifest.files.map { it.fileID }.toSet()) {
            "full-account-files/incomplete-recovery"
        }
        Files.createDirectories(rootDirectory)
        // The directory name is the first 48 hex characters of the snapshot ID's SHA-256, so the
        // same snapshot always maps to the same directory and the raw ID never appears in the
        // path.
        val generationRelative = Path.of(
            "generations",
            snapshot.snapshotID.sha256().take(48),
        )
        val generationDirectory = safeResolve(generationRelative)
        if (Files.exists(generationDirectory, LinkOption.NOFOLLOW_LINKS)) {
            // An existing generation is only checked, never rewritten; a mismatch fails through
            // require rather than being repaired.
            return verifyInstalled(generationDirectory, generationRelative, manifest)
        }
        // A random staging name keeps separate install attempts from writing into the same
        // directory.
        val stagingRelative = Path.of("staging", UUID.randomUUID().toString().lowercase())
        val stagingDirectory = safeResolve(stagingRelative)
        Files.createDirectories(stagingDirectory)
        var installed = false
        try {
            // Sorting by fileID gives a fixed processing order, the same order verifyInstalled
            // uses for its result.
            manifest.files.sortedBy { it.fileID }.forEach { file ->
                val source = requireNotNull(recovery.filesByID[file.fileID])
                require(source.verified(file.byteCount, file.plaintextSHA256)) {
                    "full-account-files/source-integrity"
                }
                val target = stagingDirectory.resolve(file.fileName())
                Files.copy(
                    source,
                    target,
                    StandardCopyOption.COPY_ATTRIBUTES,
                )
                // The copy is forced to storage before it is hashed, so the check reads flushed
                // bytes.
                FileChannel.open(target, StandardOpenOption.WRITE).use { it.force(true) }
                require(target.verified(file.byteCount, file.plaintextSHA256)) {
                    "full-account-files/copy-integrity"
                }
            }
            // Moving staging into place marks the generation installed; a failure before it deletes staging,
            // and the moved directory is re-verified before returning.
            Files.createDirectories(generationDirectory.parent)
            try {
                Files.move(stagingDirectory, generationDirectory, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                // If the filesystem cannot move atomically, a plain move is used instead.
                Files.move(stagingDirectory, generationDirectory)
            }
            // This is set only after the move succeeds, so finally leaves the moved generation
            // alone even if verification then throws.
            installed = true
            return verifyInstalled(generationDirectory, generationRelative, manifest)
        } finally {
            if (!installed) stagingDirectory.toFile().deleteRecursively()
        }
    }

    fun discard(snapshotID: String) {
        val generationRelative = Path.of("generations", snapshotID.sha256().take(48))
        val generationDirectory = safeResolve(generationRelative)
        // A generation is deleted only if its parent is the generations directory and it is not a
        // symbolic link.
        if (generationDirectory.parent == safeResolve(Path.of("generations")) &&
            !Files.isSymbolicLink(generationDirectory)
        ) {
            generationDirectory.toFile().deleteRecursively()
        }
    }

    /**
     * The same root-confinement checks apply to caller-supplied relative strings.
     */
    fun absolutePath(relativePath: String): Path {
        val relative = Path.of(relativePath)
        return safeResolve(relative)
    }

    private fun verifyInstalled(
        generationDirectory: Path,
        generationRelative: Path,
        manifest: PrivateFileManifest,
    ): List<InstalledPrivateFile> {
        require(
            Files.isDirectory(generationDirectory, LinkOption.NOFOLLOW_LINKS) &&
                !Files.isSymbolicLink(generationDirectory)
        )
        val expectedNames = manifest.files.map { it.fileName() }.toSet()
        val actualNames = Files.list(generationDirectory).use { stream ->
            stream.map { it.fileName.toString() }.toList().toSet()
        }
        // Extra or missing entries in the directory fail the whole generation.
        require(actualNames == expectedNames) { "full-account-files/generation-incomplete" }
        return manifest.files.sortedBy { it.fileID }.map { file ->
            val absolute = generationDirectory.resolve(file.fileName())
            require(absolute.verified(file.byteCount, file.plaintextSHA256)) {
                "full-account-files/generation-integrity"
            }
            InstalledPrivateFile(
                file.fileID,
                generationRelative.resolve(file.fileName()).toString(),
                file.plaintextSHA256,
                file.byteCount,
                file.mediaType,
            )
        }
    }

    private fun Path.verified(byteCount: Long, expectedSHA256: String): Boolean =
        Files.isRegularFile(this, LinkOption.NOFOLLOW_LINKS) &&
            !Files.isSymbolicLink(this) &&
            Files.size(this) == byteCount &&
            sha256() == expectedSHA256

    private fun safeResolve(relative: Path): Path {
        // Absolute paths and any ".." segment are rejected. The normalized result must then still
        // start with the root.
        require(!relative.isAbsolute && relative.none { it.toString() == ".." })
        val root = rootDirectory.toAbsolutePath().normalize()
        val resolved = root.resolve(relative).normalize()
        require(resolved.startsWith(root))
        return resolved
    }

    /**
     * Naming files by hashed fileID keeps separators or other characters in IDs out of file names.
     */
    private fun PrivateManifestFile.fileName(): String = fileID.sha256().take(48) + ".data"

    private fun Path.sha256(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(this).use { input ->
            val buffer = ByteArray(1024 * 1024)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Each byte becomes two lowercase hex characters, giving 64 in total; the take(48) calls
        // keep the first 24 bytes.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun String.sha256(): String =
        MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
