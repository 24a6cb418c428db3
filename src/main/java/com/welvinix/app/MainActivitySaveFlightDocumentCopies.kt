/*
 * Copies every picked flight document into a folder the user chose, on the IO dispatcher, creating
 * one new document per file. Each source is streamed through a 16 KiB buffer and capped at 30 MiB.
 * A copy that fails or goes over the cap is deleted and the error is rethrown, so later files in
 * the list are not copied.
 */
package com.welvinix.app

import android.net.Uri
import android.provider.DocumentsContract
import com.welvinix.feature.upload.FlightDocumentFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.copyFlightDocuments(folder: String, files: List<FlightDocumentFile>) = withContext(Dispatchers.IO) {
    // Only content-scheme URIs pass; any other scheme throws IllegalArgumentException before
    // anything is created.
    val treeUri = Uri.parse(folder).also { require(it.scheme == "content") }
    val parentUri = DocumentsContract.buildDocumentUriUsingTree(
        treeUri,
        DocumentsContract.getTreeDocumentId(treeUri)
    )
    files.forEach { document ->
        val destinationUri = Uri.parse(document.uri)
        // Control characters and path separators are not allowed in document names
        val displayName = document.name.replace(Regex("[\\x00-\\x1f/\\\\]"), "_").take(180).ifBlank { "documento" }
        // The MIME type is taken from the source, with a generic binary type when the resolver
        // reports none.
        val mime = contentResolver.getType(destinationUri) ?: "application/octet-stream"
        val copyUri = requireNotNull(DocumentsContract.createDocument(contentResolver, parentUri, mime, displayName))
        try {
            requireNotNull(contentResolver.openInputStream(destinationUri)).use { input ->
                requireNotNull(contentResolver.openOutputStream(copyUri, "w")).use { output ->
                    val buffer = ByteArray(16384)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The running total is checked before each write. A source one byte over
                        // 30 MiB therefore fails with at most 30 MiB written.
                        require(total <= FlightDocumentLimit)
                        output.write(buffer, 0, read)
                    }
                }
            }
        } catch (error: Exception) {
            // This removes the partial copy so no truncated document is left in the folder.
            DocumentsContract.deleteDocument(contentResolver, copyUri)
            throw error
        }
    }
}

private const val FlightDocumentLimit = 30L * 1024 * 1024
