/*
 * Stores imported bytes under the app's files directory in two steps. stage writes them to a
 * uniquely named partial file in private-imports/staging, forces it to disk and rereads it to
 * confirm its size and SHA-256 digest. commit checks that file again and moves it to
 * objects/<digest>.data, or drops it if a verified object with the same digest already exists, so
 * identical bytes share one object. Callers must pass the staged record from stage to either
 * commit or discard. Each path the code builds is checked to stay under its expected directory.
 */
package com.welvinix.app

import android.content.Context
import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

class PrivateImportSourceStore(context: Context) {
    private val filesRoot = context.applicationContext.filesDir.toPath().toAbsolutePath().normalize()
    private val root = filesRoot.resolve("private-imports").normalize()

    init { require(root.startsWith(filesRoot)) }

    fun stage(bytes: ByteArray, category: String, originalFilename: String, mediaType: String): StagedPrivateImport {
        // Empty content, or a category outside the three listed, throws IllegalArgumentException
        // before anything is written.
        require(bytes.isNotEmpty() && category in setOf("document", "payroll", "prepayroll"))
        val digest = sha(bytes)
        val temporary = root.resolve("staging").resolve("${UUID.randomUUID()}.partial").normalize()
        require(temporary.startsWith(root.resolve("staging")))
        Files.createDirectories(temporary.parent)
        // CREATE_NEW makes the write fail instead of overwriting if the random name already
        // exists.
        Files.write(temporary, bytes, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
        // Forcing the channel flushes the content to storage before the readback check.
        FileChannel.open(temporary, StandardOpenOption.WRITE).use { it.force(true) }
        require(Files.size(temporary) == bytes.size.toLong() && sha(temporary) == digest)
        // The ID embeds the first 40 of the 64 hex digest characters, so identical bytes in the
        // same category get the same ID.
        return StagedPrivateImport("file:android:$category:${digest.take(40)}", category, safeName(originalFilename), safeMediaType(mediaType), digest, bytes.size.toLong(), temporary)
    }

    fun commit(value: StagedPrivateImport): StoredPrivateImport {
        require(verified(value.temporary, value.byteCount, value.plaintextSHA256))
        val finalPath = root.resolve("objects").resolve("${value.plaintextSHA256}.data").normalize()
        require(finalPath.startsWith(root.resolve("objects")))
        Files.createDirectories(finalPath.parent)
        // An existing object with this digest must itself pass verification; the staged copy is
        // then deleted as a duplicate.
        if (Files.exists(finalPath, LinkOption.NOFOLLOW_LINKS)) {
            require(verified(finalPath, value.byteCount, value.plaintextSHA256))
            Files.deleteIfExists(value.temporary)
        } else {
            try {
                Files.move(value.temporary, finalPath, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                // Plain move for file systems without atomic rename; with no REPLACE_EXISTING
                // option it throws if the target already exists.
                Files.move(value.temporary, finalPath)
            }
        }
        // The stored path is relative to the files directory and must not escape it
        val relative = filesRoot.relativize(finalPath).toString()
        require(!relative.startsWith("/") && relative.split('/').none { it == ".." })
        return StoredPrivateImport(value.fileID, value.category, value.originalFilename, value.mediaType, value.plaintextSHA256, value.byteCount, relative)
    }

    fun discard(value: StagedPrivateImport?) {
        val path = value?.temporary ?: return
        // Deletes only inside staging and never a symbolic link; a null record returns without
        // doing anything.
        if (path.startsWith(root.resolve("staging")) && !Files.isSymbolicLink(path)) {
            Files.deleteIfExists(path)
        }
    }

    private fun verified(path: Path, size: Long, hash: String): Boolean =
        Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(path) &&
            Files.size(path) == size && sha(path) == hash

    /**
     * Control characters and both slash kinds become underscores, so "a/b" becomes "a_b"; the
     * result is capped at 240 characters, and a blank result becomes "documento".
     */
    private fun safeName(value: String) = value.trim().map { if (it.code < 32 || it == '/' || it == '\\') '_' else it }.joinToString("").take(240).ifBlank { "documento" }
    /**
     * After lowercasing, accepts only type/subtype made of letters, digits, dot, plus and hyphen;
     * anything else maps to application/octet-stream.
     */
    private fun safeMediaType(value: String) = value.trim().lowercase(Locale.ROOT).takeIf { it.matches(Regex("^[a-z0-9.+-]+/[a-z0-9.+-]+$")) } ?: "application/octet-stream"

    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 255) }
    /**
     * Reads in 1 MiB chunks so large files need not fit in memory, giving the same lowercase hex
     * form as the byte-array overload.
     */
    private fun sha(path: Path): String = Files.newInputStream(path).use { input ->
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(1024 * 1024)
        while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) }
        digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
    }
}
