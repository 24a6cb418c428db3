/*
 * Reads the bundled airports.min.json asset on the IO dispatcher and turns its airports array into
 * lookup maps. load keys each coordinate by the first field of its row. loadIdentities keys each
 * identity by that field and also by a valid ICAO code. Both methods parse the whole file on every
 * call, and nothing is cached between them.
 */
package com.welvinix.app

import android.content.Context
import com.welvinix.core.domain.logbook.LogbookCoordinate
import com.welvinix.core.model.AirportIdentity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class LocalAirportCatalog(private val context: Context) {
    suspend fun load(): Map<String, LogbookCoordinate> = withContext(Dispatchers.IO) {
        // A missing asset or malformed JSON throws out of the call, and use closes the reader
        // either way.
        val root = context.assets.open("airports.min.json").bufferedReader().use {
            Json.parseToJsonElement(it.readText()).jsonObject
        }
        // Each airport is an array: 0 IATA, 1 location name, 4 ICAO, 5 latitude, 6 longitude, 7
        // optional IANA time zone. A duplicate IATA keeps the last row.
        root.getValue("airports").jsonArray.associate { element ->
            val fields = element.jsonArray
            fields[0].jsonPrimitive.content to LogbookCoordinate(
                latitude = fields[5].jsonPrimitive.double,
                longitude = fields[6].jsonPrimitive.double,
            )
        }
    }

    suspend fun loadIdentities(): Map<String, AirportIdentity> = withContext(Dispatchers.IO) {
        val root = context.assets.open("airports.min.json").bufferedReader().use {
            Json.parseToJsonElement(it.readText()).jsonObject
        }
        buildMap {
            root.getValue("airports").jsonArray.forEach { element ->
                val fields = element.jsonArray
                val iata = fields[0].jsonPrimitive.content
                // ICAO is kept only when it is exactly four capital letters. For example, "KJFK"
                // is kept, while a blank or lowercase value becomes null and adds no second key.
                val icao = fields[4].jsonPrimitive.contentOrNull?.takeIf { it.matches(Regex("[A-Z]{4}")) }
                val identity = AirportIdentity(
                    iata = iata,
                    icao = icao,
                    name = fields[1].jsonPrimitive.content,
                    timeZoneIdentifier = fields.getOrNull(7)?.jsonPrimitive?.contentOrNull,
                )
                put(iata, identity)
                // If this code equals a key already in the map, it overwrites that entry, and
                // later rows overwrite earlier ones, so row order decides.
                icao?.let { put(it, identity) }
            }
        }
    }
}
