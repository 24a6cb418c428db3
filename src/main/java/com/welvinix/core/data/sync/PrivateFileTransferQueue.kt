/*
 * Holds a serializable queue of private file transfer entries for one owner and epoch. validate
 * runs on every construction. advance finds one entry by transferID, replaces it with that entry's
 * own advance result, and returns a copy.
 */
package com.welvinix.core.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class PrivateFileTransferQueue(
    val format: String = "mi-progra-private-transfer-queue",
    val version: Int = 1,
    val ownerUID: String,
    val epoch: String,
    val revision: Long,
    val entries: List<PrivateFileTransferEntry>
) {
    /**
     * Decoding and copy both construct the object, so both reject invalid data here.
     */
    init { validate() }

    fun advance(
        transferID: String,
        state: PrivateFileTransferState,
        confirmedOffset: Long,
        sessionURL: String?
    ): PrivateFileTransferQueue {
        val index = entries.indexOfFirst { it.transferID == transferID }
        // An unknown transferID fails here, before any list is copied.
        require(index >= 0)
        val next = entries.toMutableList()
        next[index] = next[index].advance(state, confirmedOffset, sessionURL)
        return copy(entries = next)
    }

    internal fun validate() {
        require(format == "mi-progra-private-transfer-queue" && version == 1)
        // IDs must be 8 to 220 characters with an alphanumeric first character, so "a.b" fails.
        require(ownerUID.matches(ID) && epoch.matches(ID))
        // Upper bound is 2^53, the largest range of exactly representable JSON numbers.
        require(revision in 1L until 9_007_199_254_740_992L)
        require(entries.size <= 20_000)
        require(entries.map { it.transferID }.distinct().size == entries.size)
        // Two entries sharing a reservedObjectID fail even when their transferIDs differ.
        require(entries.map { it.reservedObjectID }.distinct().size == entries.size)
        entries.forEach { it.validate() }
    }

    companion object {
        private val ID = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{7,219}$")
    }
}
