/*
 * Carries a failure kind; the message reads "private-file/" plus its lowercase name.
 */
package com.welvinix.core.security

class PrivateFileCipherException(val failure: PrivateFileCipherFailure) :
    RuntimeException("private-file/${failure.name.lowercase()}")
