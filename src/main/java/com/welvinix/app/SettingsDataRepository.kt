package com.welvinix.app

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

// Returns the nested "attributes" object, or the root object when there is none; null on malformed input.
private fun parseAttributes(source: String): JsonObject? = runCatching {
    val root = Json.parseToJsonElement(source).jsonObject
    root["attributes"]?.jsonObject ?: root
}.getOrNull()

/**
 * Later keys win: changes overwrite existing values, inside "attributes" when present, else at the
 * root.
 */
private fun JsonObject.changeAttributes(changes: Map<String, JsonPrimitive>): JsonObject {
    val attributes = this["attributes"]?.jsonObject ?: return JsonObject(this + changes)
    return JsonObject(this + ("attributes" to JsonObject(attributes + changes)))
}
