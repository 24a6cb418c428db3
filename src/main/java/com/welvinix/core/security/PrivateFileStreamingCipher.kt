/*
 * Encrypts a file into a segmented AES-256-GCM format and decrypts it back. Each result is written
 * to a hidden temporary file beside the destination and moved into place only after size and
 * SHA-256 checks pass. Both directions share one layout: a 40-byte header holding a random salt
 * and nonce prefix, then segments whose nonces bind the segment index and a last-segment flag. The
 * per-file key comes from HKDF over the master key, the header salt and the context's associated
 * data. Failures inside the main work surface as a PrivateFileCipherException with a reason, and
 * any unpublished temporary file is deleted.
 */
package com.welvinix.core.security

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.util.UUID
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.outputStream

/**
 * Salt and nonce prefix are drawn from the injected entropy source; apart from it the instance
 * keeps no state between calls.
 */
class PrivateFileStreamingCipher(private val entropy: PrivateFileEntropy = SystemPrivateFileEntropy()) {

    /**
     * Returns the format name, the hex SHA-256 of the whole output (header plus all segments) and
     * its byte count, which are the hash and count that decrypt later expects.
     */
    fun encrypt(
        source: Path,
        destination: Path,
        masterKey: ByteArray,
        context: PrivateFileCipherContext,
        shouldCancel: () -> Boolean = { false },
    ): PrivateFileEncryptionResult {
        validate(source, destination, masterKey, context)
        // This check and validate run before the try block, so their failures skip the exception
        // mapping and temporary-file cleanup below.
        if (Files.size(source) != context.byteCount) fail(PrivateFileCipherFailure.SOURCE_UNAVAILABLE)
        val temp = temporaryPath(destination)
        var published = false
        try {
            val salt = entropy.randomBytes(SALT_SIZE)
            val prefix = entropy.randomBytes(NONCE_PREFIX_SIZE)
            // Rejects an entropy source that returns arrays of the wrong length, since the header
            // must stay exactly 40 bytes.
            if (salt.size != SALT_SIZE || prefix.size != NONCE_PREFIX_SIZE) fail(PrivateFileCipherFailure.CRYPTOGRAPHIC)
            // Header layout: header size byte, salt, nonce prefix.
            val header = byteArrayOf(HEADER_SIZE.toByte()) + salt + prefix
            val plainDigest = MessageDigest.getInstance("SHA-256")
            val cipherDigest = MessageDigest.getInstance("SHA-256")
            // The associated data is used as HKDF info, so a different context yields a different
            // key and decryption then fails its tag check.
            val derivedKey = hkdf(masterKey, salt, context.associatedData)
            source.inputStream(StandardOpenOption.READ).use { input ->
                temp.outputStream(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE).use { output ->
                    output.write(header)
                    cipherDigest.update(header)
                    val totalSegments = segmentCount(context.byteCount)
                    // Sizes come from plaintextCount: for 2,000,000 bytes, segmentCount gives 2,
                    // reading 1,048,520 and then 951,480 bytes.
                    for (index in 0 until totalSegments) {
                        if (shouldCancel()) fail(PrivateFileCipherFailure.CANCELLED)
                        val plaintext = input.readExactly(plaintextCount(index, context.byteCount))
                        plainDigest.update(plaintext)
                        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                        cipher.init(
                            Cipher.ENCRYPT_MODE,
                            SecretKeySpec(derivedKey, "AES"),
                            GCMParameterSpec(TAG_SIZE * Byte.SIZE_BITS, nonce(prefix, index, index == totalSegments - 1)),
                        )
                        // doFinal appends the 16-byte tag, so each ciphertext segment is its
                        // plaintext length plus 16.
                        val ciphertext = cipher.doFinal(plaintext)
                        output.write(ciphertext)
                        cipherDigest.update(ciphertext)
                    }
                    // A byte left after the last segment means the source grew after its size was
                    // checked.
                    if (input.read() != -1) fail(PrivateFileCipherFailure.INTEGRITY)
                    output.flush()
                }
            }
            val cipherBytes = ciphertextByteCount(context.byteCount)
            if (plainDigest.digest().hex() != context.plaintextSHA256 || Files.size(temp) != cipherBytes) fail(PrivateFileCipherFailure.INTEGRITY)
            publish(temp, destination)
            published = true
            return PrivateFileEncryptionResult(FORMAT, cipherDigest.digest().hex(), cipherBytes)
        } catch (e: PrivateFileCipherException) {
            throw e
        } catch (e: AEADBadTagException) {
            // AEADBadTagException is a GeneralSecurityException, so both catches give the same
            // CRYPTOGRAPHIC reason.
            fail(PrivateFileCipherFailure.CRYPTOGRAPHIC)
        } catch (e: GeneralSecurityException) {
            fail(PrivateFileCipherFailure.CRYPTOGRAPHIC)
        } catch (e: Exception) {
            fail(PrivateFileCipherFailure.FILE_SYSTEM)
        } finally {
            // Removes partial output on any failure or cancellation; after a successful move the
            // temporary path no longer exists.
            if (!published) Files.deleteIfExists(temp)
        }
    }

    fun decrypt(
        source: Path,
        destination: Path,
        masterKey: ByteArray,
        context: PrivateFileCipherContext,
        expectedCiphertextSHA256: String,
        expectedCiphertextByteCount: Long,
        shouldCancel: () -> Boolean = { false },
    ) {
        validate(source, destination, masterKey, context)
        // Rejects malformed or uppercase hashes and any count that disagrees with
        // ciphertextByteCount for the plaintext size, before any file is created.
        if (!HASH.matches(expectedCiphertextSHA256) || expectedCiphertextByteCount != ciphertextByteCount(context.byteCount) ||
            Files.size(source) != expectedCiphertextByteCount
        ) fail(PrivateFileCipherFailure.INTEGRITY)
        val temp = temporaryPath(destination)
        var published = false
        try {
            val plainDigest = MessageDigest.getInstance("SHA-256")
            val cipherDigest = MessageDigest.getInstance("SHA-256")
            source.inputStream(StandardOpenOption.READ).use { input ->
                temp.outputStream(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE).use { output ->
                    val header = input.readExactly(HEADER_SIZE)
                    // The first header byte must equal 40, the same value encrypt writes.
                    if ((header[0].toInt() and 0xff) != HEADER_SIZE) fail(PrivateFileCipherFailure.INTEGRITY)
                    cipherDigest.update(header)
                    // Bytes 1 to 32 are the salt and bytes 33 to 39 the 7-byte prefix, mirroring
                    // encrypt's header.
                    val salt = header.copyOfRange(1, 33)
                    val prefix = header.copyOfRange(33, 40)
                    val derivedKey = hkdf(masterKey, salt, context.associatedData)
                    val totalSegments = segmentCount(context.byteCount)
                    for (index in 0 until totalSegments) {
                        if (shouldCancel()) fail(PrivateFileCipherFailure.CANCELLED)
                        // Each segment read is the segment's plaintext size plus the 16-byte tag.
                        val ciphertext = input.readExactly(plaintextCount(index, context.byteCount) + TAG_SIZE)
                        cipherDigest.update(ciphertext)
                        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                        cipher.init(
                            Cipher.DECRYPT_MODE,
                            SecretKeySpec(derivedKey, "AES"),
                            GCMParameterSpec(TAG_SIZE * Byte.SIZE_BITS, nonce(prefix, index, index == totalSegments - 1)),
                        )
                        // doFinal checks the tag before returning, so a segment's plaintext is
                        // written only once that segment authenticates. A wrong key or context, a
                        // moved segment or a changed byte throws AEADBadTagException.
                        val plaintext = cipher.doFinal(ciphertext)
                        plainDigest.update(plaintext)
                        output.write(plaintext)
                    }
                    if (input.read() != -1) fail(PrivateFileCipherFailure.INTEGRITY)
                    output.flush()
                }
            }
            if (cipherDigest.digest().hex() != expectedCiphertextSHA256 ||
                plainDigest.digest().hex() != context.plaintextSHA256 ||
                Files.size(temp) != context.byteCount
            ) fail(PrivateFileCipherFailure.INTEGRITY)
            publish(temp, destination)
            published = true
        } catch (e: PrivateFileCipherException) {
            throw e
        } catch (e: AEADBadTagException) {
            fail(PrivateFileCipherFailure.CRYPTOGRAPHIC)
        } catch (e: GeneralSecurityException) {
            fail(PrivateFileCipherFailure.CRYPTOGRAPHIC)
        } catch (e: Exception) {
            fail(PrivateFileCipherFailure.FILE_SYSTEM)
        } finally {
            if (!published) Files.deleteIfExists(temp)
        }
    }

    private fun validate(source: Path, destination: Path, masterKey: ByteArray, context: PrivateFileCipherContext) {
        // The master key must be exactly 32 bytes.
        if (masterKey.size != 32 || !context.isValid()) fail(PrivateFileCipherFailure.INVALID_INPUT)
        if (!source.isRegularFile(LinkOption.NOFOLLOW_LINKS) || source.isSymbolicLink()) fail(PrivateFileCipherFailure.SOURCE_UNAVAILABLE)
        // Checked without following links, so even a dangling link at the destination counts as
        // existing.
        if (destination.exists(LinkOption.NOFOLLOW_LINKS)) fail(PrivateFileCipherFailure.DESTINATION_EXISTS)
    }

    private fun publish(temporary: Path, destination: Path) {
        try {
            // If the file system refuses an atomic rename, the plain move below runs without
            // REPLACE_EXISTING. It fails if the destination appeared meanwhile, and the callers
            // report that as FILE_SYSTEM.
            Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: AtomicMoveNotSupportedException) {
            Files.move(temporary, destination)
        }
    }

    /**
     * A hidden name with a random UUID in the destination's own directory keeps CREATE_NEW from
     * meeting a leftover file and keeps the final move within that directory.
     */
    private fun temporaryPath(destination: Path): Path =
        destination.parent.resolve(".${destination.fileName}.${UUID.randomUUID()}.partial")

    /**
     * Loops because read may return fewer bytes than asked. Reaching end of stream early is
     * reported as INTEGRITY, which is how a truncated file surfaces.
     */
    private fun InputStream.readExactly(count: Int): ByteArray {
        val result = ByteArray(count)
        var offset = 0
        while (offset < count) {
            val read = read(result, offset, count - offset)
            if (read < 0) fail(PrivateFileCipherFailure.INTEGRITY)
            offset += read
        }
        return result
    }

    // HKDF-SHA256 extract and a single expand block, truncated to the key size.
    private fun hkdf(masterKey: ByteArray, salt: ByteArray, info: ByteArray): ByteArray {
        // In the extract step the salt is the HMAC key and the master key the message, giving the
        // pseudorandom key.
        val extractor = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(salt, "HmacSHA256")) }
        val prk = extractor.doFinal(masterKey)
        val expander = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(prk, "HmacSHA256")) }
        expander.update(info)
        // Appends the counter byte 0x01. One 32-byte HMAC-SHA256 block already covers the 32-byte
        // key, so copyOf keeps it whole.
        expander.update(1)
        return expander.doFinal().copyOf(DERIVED_KEY_SIZE)
    }

    // Nonce: prefix, big-endian segment index, final-segment flag.
    private fun nonce(prefix: ByteArray, segment: Int, isFinal: Boolean): ByteArray =
        prefix + ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(segment).array() + byteArrayOf(if (isFinal) 1 else 0)

    /**
     * Ceiling division over the bytes past the first segment: 1,048,521 bytes gives 1 + ceil(1 /
     * 1,048,560) = 2. Anything up to 1,048,520, including 0, gives 1.
     */
    private fun segmentCount(byteCount: Long): Int =
        if (byteCount <= FIRST_PLAINTEXT_SEGMENT_SIZE) 1 else (1L + ((byteCount - FIRST_PLAINTEXT_SEGMENT_SIZE) + LATER_PLAINTEXT_SEGMENT_SIZE - 1L) / LATER_PLAINTEXT_SEGMENT_SIZE).toInt()

    private fun plaintextCount(segment: Int, total: Long): Int {
        // Segment n above 0 starts after the first segment and n − 1 full later ones, so the last
        // segment gets the remainder.
        val value = if (segment == 0) minOf(total, FIRST_PLAINTEXT_SEGMENT_SIZE) else minOf(total - FIRST_PLAINTEXT_SEGMENT_SIZE - LATER_PLAINTEXT_SEGMENT_SIZE * (segment - 1L), LATER_PLAINTEXT_SEGMENT_SIZE)
        return value.toInt()
    }

    /**
     * Produces lowercase two-digit hex, the form HASH accepts, and is compared as an exact string
     * with the context's plaintext hash.
     */
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

    private fun fail(reason: PrivateFileCipherFailure): Nothing = throw PrivateFileCipherException(reason)

    companion object {
        const val CIPHERTEXT_SEGMENT_SIZE = 1048576
        const val FORMAT = "AES256_GCM_HKDF_SHA256_1MB_V1"
        const val HEADER_SIZE = 40
        private val HASH = Regex("^[a-f0-9]{64}$")
        private const val SALT_SIZE = 32
        private const val TAG_SIZE = 16
        private const val NONCE_PREFIX_SIZE = 7
        private const val DERIVED_KEY_SIZE = 32
        // The first plaintext segment is 40 bytes smaller to make room for the header. The header
        // plus the first ciphertext segment then total 1,048,576 bytes, the same as each full
        // later segment of 1,048,560 plus its tag.
        private const val FIRST_PLAINTEXT_SEGMENT_SIZE = (1024 * 1024 - 16 - 40).toLong()
        private const val LATER_PLAINTEXT_SEGMENT_SIZE = (1024 * 1024 - 16).toLong()

        // Repeats segmentCount's arithmetic in Long: 2,000,000 bytes gives 2 segments and
        // 2,000,000 + 40 + 32 = 2,000,072. Counts below 1 return 0.
        fun ciphertextByteCount(plaintextByteCount: Long): Long {
            if (plaintextByteCount < 1L) return 0L
            val segments = if (plaintextByteCount > FIRST_PLAINTEXT_SEGMENT_SIZE) {
                1L + ((plaintextByteCount - FIRST_PLAINTEXT_SEGMENT_SIZE) + LATER_PLAINTEXT_SEGMENT_SIZE - 1L) / LATER_PLAINTEXT_SEGMENT_SIZE
            } else {
                1L
            }
            return plaintextByteCount + HEADER_SIZE + segments * TAG_SIZE
        }
    }
}
