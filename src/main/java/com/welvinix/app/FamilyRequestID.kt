/*
 * Builds family request IDs from an allowed operation and a UUID, and rewrites stored calendar IDs
 * from the colon form to the dash form.
 */
package com.welvinix.app

import java.util.UUID

fun familyRequestID(operation: String, uuid: UUID = UUID.randomUUID()): String {
    // Any other operation throws IllegalArgumentException.
    require(operation in setOf("code", "redeem", "calendar"))
    return "android-family-$operation-$uuid"
}

fun compatibleFamilyRequestID(stored: String): String =
    if (Regex("android-family-calendar:[0-9a-fA-F-]{36}").matches(stored)) {
        stored.replace(':', '-')
    } else {
        stored
    }
