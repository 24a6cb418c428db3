/*
 * Searches a JSON object tree depth-first for the first key whose normalized form contains a
 * blocked term, and returns its dotted path or null.
 */
package com.welvinix.core.model.contracts

import java.text.Normalizer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * The path keeps the raw key, so "Émail_Address" under "$" matching "email" gives
 * "$.Émail_Address".
 */
internal fun JsonObject.privatePath(prefix: String, blocked: List<String>): String? {
    for ((k, v) in this) {
        // Key without diacritics, lowercased and reduced to [a-z0-9] before matching blocked terms
        val c = Normalizer.normalize(k, Normalizer.Form.NFD).replace("[\\u0300-\\u036f]".toRegex(), "").lowercase().replace("[^a-z0-9]".toRegex(), "")
        // A blocked parent is reported before any of its children are visited.
        if (blocked.any { c.contains(it) }) return "$prefix.$k"
        // Arrays recurse only into object elements, and primitives and nested arrays are skipped.
        when (v) {
            is JsonObject -> v.privatePath("$prefix.$k", blocked)?.let { return it }
            is JsonArray -> v.forEachIndexed { i, e -> if (e is JsonObject) e.privatePath("$prefix.$k[$i]", blocked)?.let { return it } }
            else -> {}
        }
    }
    return null
}
