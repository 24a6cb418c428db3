/*
 * Describes a private file's owner, epoch, ID, SHA-256 and size. isValid checks each field, and
 * associatedData joins a version label and every field with NUL separators, tying them to the
 * ciphertext.
 */
package com.welvinix.core.security

data class PrivateFileCipherContext(
    val ownerUID: String,
    val epoch: String,
    val fileID: String,
    val plaintextSHA256: String,
    val byteCount: Long,
) {
    internal fun isValid(): Boolean =
        validID(ownerUID) &&
            validID(epoch) &&
            validID(fileID) &&
            plaintextSHA256.matches(HASH) &&
            byteCount in 1L..1_073_741_824L

    internal val associatedData: ByteArray
        get() =
            listOf("mi-progra-private-file-v1", ownerUID, epoch, fileID, plaintextSHA256, byteCount.toString())
                .joinToString(separator = "\u0000")
                .encodeToByteArray()

    private fun validID(value: String): Boolean = value.matches(ID)

    private companion object {
        // An alphanumeric first character followed by 7 to 219 more gives 8 to 220 characters in
        // all.
        val ID = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{7,219}$")
        val HASH = Regex("^[a-f0-9]{64}$")
    }
}
