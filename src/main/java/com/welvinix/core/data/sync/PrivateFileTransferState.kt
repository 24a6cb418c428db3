/*
 * Serializable enum of the six states accepted by a transfer entry's advance.
 */
package com.welvinix.core.data.sync

import kotlinx.serialization.Serializable

@Serializable
enum class PrivateFileTransferState { RESERVED, UPLOADING, VERIFYING, VERIFIED, RETRY, AUTHORIZATION_REQUIRED }
