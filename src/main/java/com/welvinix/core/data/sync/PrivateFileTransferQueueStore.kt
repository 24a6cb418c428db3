package com.welvinix.core.data.sync

import com.welvinix.core.security.AesGcmPayloadCodec
import com.welvinix.core.security.EncryptedPayload
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import javax.crypto.spec.SecretKeySpec

/**
 * Persists one Drive transfer queue as AES-GCM encrypted JSON: the 12-byte IV, then the
 * ciphertext. Saving writes a sibling file and moves it over the old one, so a stopped process
 * leaves either the old queue or the new one.
 */
class PrivateFileTransferQueueStore(
    private val file: Path,
    private val aes: AesGcmPayloadCodec = AesGcmPayloadCodec(),
) {
    /**
     * Null when no queue was saved yet. A queue of another owner is rejected.
     */
    fun load(ownerUID: String, accountKey: ByteArray): PrivateFileTransferQueue? {
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return null
        if (Files.isSymbolicLink(file) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            throw PrivateFileTransferQueueException("unsafe-file")
        }
        val stored = Files.readAllBytes(file)
        if (stored.size <= IV_BYTES) throw PrivateFileTransferQueueException("corrupt")
        val plaintext = runCatching {
            aes.decrypt(key(accountKey), EncryptedPayload(stored.copyOfRange(0, IV_BYTES), stored.copyOfRange(IV_BYTES, stored.size)))
        }.getOrElse { throw PrivateFileTransferQueueException("corrupt") }
        try {
            val queue = syncJson.decodeFromString(PrivateFileTransferQueue.serializer(), plaintext.decodeToString())
            if (queue.ownerUID != ownerUID) throw PrivateFileTransferQueueException("owner-mismatch")
            return queue
        } finally {
            plaintext.fill(0)
        }
    }

    fun save(queue: PrivateFileTransferQueue, accountKey: ByteArray) {
        val plaintext = syncJson.encodeToString(PrivateFileTransferQueue.serializer(), queue).encodeToByteArray()
        val encrypted = try {
            aes.encrypt(key(accountKey), plaintext)
        } finally {
            plaintext.fill(0)
        }
        val temporary = file.resolveSibling("${file.fileName}.tmp")
        Files.write(temporary, encrypted.iv + encrypted.ciphertext)
        try {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun key(accountKey: ByteArray) = SecretKeySpec(accountKey, "AES")

    private companion object {
        const val IV_BYTES = 12
    }
}
