/*
 * Serializes JSON deterministically, with object keys sorted at every level and no whitespace, and
 * hashes that text to lowercase hex SHA-256.
 */
package com.welvinix.core.data.sync

import java.security.MessageDigest
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object CanonicalJson {
    internal val encoder = Json

    fun encode(element: JsonElement): String = when (element) {
        is JsonObject -> element.entries
            .sortedBy { it.key }
            .joinToString(prefix = "{", postfix = "}", separator = ",") { (key, child) ->
                "${encoder.encodeToString(String.serializer(), key)}:${encode(child)}"
            }
        is JsonArray -> element.joinToString(prefix = "[", postfix = "]", separator = ",") { encode(it) }
        is JsonNull -> "null"
        is JsonPrimitive -> if (element.isString) encoder.encodeToString(String.serializer(), element.content) else element.toString()
    }

    fun sha256(element: JsonElement): String = sha256(encode(element))

    /**
     * Text is hashed as UTF-8 bytes, and each byte becomes two hex digits.
     */
    fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Hash of an empty object, computed once at initialization.
     */
    val tombstoneHash: String = sha256(JsonObject(emptyMap()))
}
