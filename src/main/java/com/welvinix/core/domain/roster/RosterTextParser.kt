package com.welvinix.core.domain.roster

import java.security.MessageDigest

/**
 * Encodes the input as UTF-8 and returns 64 lowercase hex characters.
 */
internal fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
    .digest(value.toByteArray(Charsets.UTF_8))
    .joinToString("") { "%02x".format(it) }
