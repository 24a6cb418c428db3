package com.welvinix.feature.logbook

import android.content.Context
import androidx.compose.ui.geometry.Offset
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads the land outlines for the route map from the `land.min.json` asset, an array of polygons,
 * each an array of [longitude, latitude] points. Points come back as fractions of the map in the
 * same equirectangular projection as the airports: x = (lon + 180) / 360, y = (90 - lat) / 180.
 * It blocks while reading, so callers run it off the main thread.
 */
internal fun loadPolygons(context: Context): List<List<Offset>> {
    val root = context.assets.open("land.min.json").bufferedReader().use {
        Json.parseToJsonElement(it.readText()).jsonArray
    }
    return root.map { polygon ->
        polygon.jsonArray.map { point ->
            val (longitude, latitude) = point.jsonArray.map { it.jsonPrimitive.double }
            Offset(((longitude + 180.0) / 360.0).toFloat(), ((90.0 - latitude) / 180.0).toFloat())
        }
    }
}
