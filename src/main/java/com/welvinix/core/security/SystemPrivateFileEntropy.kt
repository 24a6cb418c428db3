/*
 * Implements PrivateFileEntropy with one SecureRandom held for each instance.
 */
package com.welvinix.core.security

import java.security.SecureRandom

class SystemPrivateFileEntropy : PrivateFileEntropy {
    private val random = SecureRandom()

    /**
     * Allocates count bytes and fills them in place; zero gives an empty array, negative throws.
     */
    override fun randomBytes(count: Int): ByteArray = ByteArray(count).also(random::nextBytes)
}
