/*
 * Unchecked exception whose message is the reason prefixed by private-transfer-queue/.
 */
package com.welvinix.core.data.sync

class PrivateFileTransferQueueException(reason: String) : RuntimeException(
    "private-transfer-queue/$reason"
)
