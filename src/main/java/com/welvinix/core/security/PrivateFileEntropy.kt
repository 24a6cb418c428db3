/*
 * Abstracts a source of random bytes of a requested count.
 */
package com.welvinix.core.security

interface PrivateFileEntropy {
    fun randomBytes(count: Int): ByteArray
}
