/*
 * Declares the network calls for full-account sync, each authenticated with an access token. An
 * upload begins with a request, sends chunk upload requests, and is committed by request ID. A
 * download loads the snapshot response and then fetches individual chunks addressed by sync epoch,
 * revision and chunk index. The current worker session and the account sync key are also fetched
 * through this interface.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.network.AccountSyncKey
import com.welvinix.core.network.CurrentWorkerSession
import com.welvinix.core.network.FullAccountChunkReceipt
import com.welvinix.core.network.FullAccountChunkUploadRequest
import com.welvinix.core.network.FullAccountCommitResponse
import com.welvinix.core.network.FullAccountLoadResponse
import com.welvinix.core.network.FullAccountSnapshotChunk
import com.welvinix.core.network.FullAccountUploadRequest
import com.welvinix.core.network.FullAccountUploadStatus

interface FullAccountSyncRemote {
    suspend fun currentSession(accessToken: String): CurrentWorkerSession
    suspend fun accountSyncKey(accessToken: String): AccountSyncKey
    suspend fun beginFullAccountSnapshot(
        accessToken: String,
        request: FullAccountUploadRequest
    ): FullAccountUploadStatus

    suspend fun uploadFullAccountChunk(
        accessToken: String,
        request: FullAccountChunkUploadRequest
    ): FullAccountChunkReceipt

    suspend fun commitFullAccountSnapshot(accessToken: String, requestID: String): FullAccountCommitResponse
    suspend fun loadFullAccountSnapshot(accessToken: String): FullAccountLoadResponse
    suspend fun loadFullAccountSnapshotChunk(
        accessToken: String,
        syncEpoch: String,
        revision: Long,
        chunkIndex: Int
    ): FullAccountSnapshotChunk
}
