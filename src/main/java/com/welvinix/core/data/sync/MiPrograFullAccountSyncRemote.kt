/*
 * Adapts MiPrograApi to the FullAccountSyncRemote interface by forwarding each call, with its
 * access token and arguments unchanged. The calls cover session and sync-key lookup, snapshot
 * upload (begin, per-chunk upload, and commit by request ID) and snapshot download, where chunks
 * are addressed by sync epoch, revision and index. Nothing here adds retries, caching or error
 * mapping, so results and failures reach callers exactly as MiPrograApi produces them.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.network.FullAccountChunkUploadRequest
import com.welvinix.core.network.FullAccountUploadRequest
import com.welvinix.core.network.MiPrograApi

class MiPrograFullAccountSyncRemote(
    private val api: MiPrograApi
) : FullAccountSyncRemote {
    override suspend fun currentSession(accessToken: String) = api.currentSession(accessToken)
    override suspend fun accountSyncKey(accessToken: String) = api.accountSyncKey(accessToken)
    override suspend fun beginFullAccountSnapshot(accessToken: String, request: FullAccountUploadRequest) =
        api.beginFullAccountSnapshot(accessToken, request)

    override suspend fun uploadFullAccountChunk(accessToken: String, request: FullAccountChunkUploadRequest) =
        api.uploadFullAccountChunk(accessToken, request)

    override suspend fun commitFullAccountSnapshot(accessToken: String, requestID: String) =
        api.commitFullAccountSnapshot(accessToken, requestID)

    override suspend fun loadFullAccountSnapshot(accessToken: String) =
        api.loadFullAccountSnapshot(accessToken)

    override suspend fun loadFullAccountSnapshotChunk(
        accessToken: String,
        syncEpoch: String,
        revision: Long,
        chunkIndex: Int
    ) = api.loadFullAccountSnapshotChunk(accessToken, syncEpoch, revision, chunkIndex)
}
