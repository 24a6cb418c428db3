/*
 * Failure kinds carried by PrivateFileCipherException and lowercased in its message.
 */
package com.welvinix.core.security

enum class PrivateFileCipherFailure {
    INVALID_INPUT,
    SOURCE_UNAVAILABLE,
    DESTINATION_EXISTS,
    CANCELLED,
    INTEGRITY,
    CRYPTOGRAPHIC,
    FILE_SYSTEM,
}
