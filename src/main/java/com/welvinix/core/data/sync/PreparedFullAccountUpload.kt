/*
 * Pairs a full-account upload request with the chunk requests that go with it.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.network.FullAccountChunkUploadRequest
import com.welvinix.core.network.FullAccountUploadRequest

data class PreparedFullAccountUpload(
    val request: FullAccountUploadRequest,
    val chunks: List<FullAccountChunkUploadRequest>
)
