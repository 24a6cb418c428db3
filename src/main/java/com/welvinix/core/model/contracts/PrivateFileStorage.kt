/*
 * Records where a private file's bytes are held: on a local installation, or as ciphertext in a
 * Google Drive object.
 */
package com.welvinix.core.model.contracts

sealed interface PrivateFileStorage {
    data class Local(
        val sourceInstallationID: String
    ) : PrivateFileStorage

    data class GoogleDrive(
        val connectionID: String,
        val objectID: String,
        val cipherFormat: String,
        val ciphertextSHA256: String,
        val ciphertextByteCount: Long
    ) : PrivateFileStorage
}
