/*
 * Describes one record in a full sync snapshot and checks it before use. validate runs its checks
 * in order and throws IllegalArgumentException from require at the first failure. It checks the
 * identifiers and revision, the timestamps, that tombstone agrees with deletedAt and payload, and
 * the payload's limits and field names. Last, it recomputes a SHA-256 of the payload's canonical
 * JSON and compares it to contentHash. The companion holds the shared patterns and helpers.
 */
package com.welvinix.core.model.contracts

import java.security.MessageDigest
import java.text.Normalizer
import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

@Serializable
data class FullSyncRecord(
    val recordID: String,
    val entityType: String,
    val revision: Long,
    val updatedAt: String,
    val tombstone: Boolean,
    val contentHash: String,
    val deletedAt: String? = null,
    val provenanceID: String? = null,
    val payload: FullRecordPayload? = null,
) {
    internal fun validate(allowedTypes: Set<String>) {
        require(recordID.matches(identifier) && entityType in allowedTypes)
        // The upper bound is 2^53 − 1, the largest integer a double holds exactly.
        require(revision in 1..9_007_199_254_740_991)
        require(timestamp(updatedAt) && contentHash.matches(hash))
        // A tombstone needs a valid deletedAt and no payload. A live record needs a payload and no
        // deletedAt.
        require((if (tombstone) deletedAt != null && timestamp(deletedAt) && payload == null else deletedAt == null && payload != null))
        provenanceID?.let { require(it.matches(identifier)) }
        payload?.let { value ->
            require(value.attributes.size <= 160 && value.relationships.size <= 80)
            value.attributes.forEach { (key, data) ->
                require(key.matches(field) && data is JsonPrimitive && data !is JsonNull)
                // The cast is safe only because the require above has already rejected
                // non-primitives.
                val primitive = data as JsonPrimitive
                // Accepts strings, booleans and finite numbers only.
                require(
                    primitive.isString ||
                        primitive.booleanOrNull != null ||
                        primitive.doubleOrNull?.isFinite() == true
                )
                require(!primitive.isString || (primitive.content.length <= 32_768 && '\u0000' !in primitive.content))
                // Runs after the key has passed the field pattern. For example, "apiSecretKey"
                // normalizes to "apisecretkey", which contains "secret" and is rejected.
                require(unsafeField(key) == null) { "full-snapshot/private-field" }
            }
            value.relationships.forEach { (relationship, ids) ->
                require(relationship.matches(field) && ids.size <= 100_000 && ids.distinct().size == ids.size && ids.all(identifier::matches))
            }
        }
        // A tombstone has no payload, so its hash is computed over "{}".
        val payloadElement = payload
            ?.let { Json.encodeToJsonElement(FullRecordPayload.serializer(), it) }
            ?: JsonObject(emptyMap())
        // Keys are sorted first, so the order of attributes does not change the hash.
        val actualHash = sha256(canonical(payloadElement))
        require(actualHash == contentHash) { "full-snapshot/content-hash" }
    }

    private fun unsafeField(value: String): String? {
        // Decomposes accented letters and drops the combining marks. It then lowercases the text
        // and keeps only a–z and 0–9 before the substring match.
        val normalized = Normalizer.normalize(value, Normalizer.Form.NFD).replace("[\\u0300-\\u036f]".toRegex(), "").lowercase()
            .replace("[^a-z0-9]".toRegex(), "")
        return blocked.firstOrNull(normalized::contains)
    }

    companion object {
        /**
         * Allows 8 to 220 characters, and the first must be a letter or digit.
         */
        internal val identifier = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{7,219}$")
        /**
         * Allows 1 to 80 ASCII letters and digits, starting with a letter.
         */
        private val field = Regex("^[A-Za-z][A-Za-z0-9]{0,79}$")
        private val hash = Regex("^[a-f0-9]{64}$")
        private val blocked = listOf(
            "accesstoken", "refreshtoken", "devicetoken", "pushtoken", "password", "secret", "passkey",
            "keychain", "biometric", "bookmarkdata", "relativegenerationpath", "folderdisplayname",
            "currentfilename", "previousfilename", "familygrant", "familyauthorization", "familyaccesscode",
            "memberemail", "owneremail", "remoteownerid",
        )

        /**
         * Requires a UTC "Z" suffix, so offsets such as "+02:00" fail even if Instant.parse would
         * accept them.
         */
        internal fun timestamp(value: String): Boolean = value.endsWith("Z") && runCatching { Instant.parse(value) }.isSuccess

        // Deterministic JSON text with sorted object keys, used for the content hash.
        private fun canonical(value: JsonElement): String = when (value) {
            is JsonObject -> value.keys.sorted().joinToString(",", prefix = "{", postfix = "}") {
                "${Json.encodeToString(kotlinx.serialization.serializer<String>(), it)}:${canonical(value.getValue(it))}"
            }
            is JsonArray -> value.joinToString(",", prefix = "[", postfix = "]", transform = ::canonical)
            is JsonPrimitive -> if (value.isString) Json.encodeToString(kotlinx.serialization.serializer<String>(), value.content) else value.content
        }

        /**
         * Produces 64 lowercase hex characters, the same form the hash pattern requires.
         */
        private fun sha256(value: String) = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
