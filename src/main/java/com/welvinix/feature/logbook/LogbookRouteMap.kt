/*
 * Draws a collapsible, pinch-zoomable map of logbook routes over land polygons that are loaded
 * once off the main thread. Zoom, pan and the selected route id live in remembered state. The
 * gesture handler, the route buttons and the reset button write that state, and the Canvas reads
 * it. positionOf maps longitude and latitude linearly onto the canvas, so short routes become arcs
 * and very wide ones wrap across the edge.
 */
package com.welvinix.feature.logbook

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun LogbookRouteMap(
    routes: List<MapRoute>,
) {
    val context = LocalContext.current.applicationContext
    val isCompactHeight = LocalConfiguration.current.screenHeightDp < 500
    // Null means the polygons are still loading, and an empty list means loading failed or
    // produced nothing. The producer runs once when this composable enters composition.
    val polygons by produceState<List<List<Offset>>?>(initialValue = null) {
        value =
            try {
                withContext(Dispatchers.IO) { loadPolygons(context) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyList()
            }
    }
    // These states are remembered outside the expanded branch, so collapsing and reopening keeps
    // the zoom, pan and selection.
    var expanded by remember { mutableStateOf(true) }
    var selectedId by remember { mutableStateOf<String?>(null) }
    var zoom by remember { mutableFloatStateOf(1f) }
    var pan by remember { mutableStateOf(Offset.Zero) }
    val land = MaterialTheme.colorScheme.secondaryContainer
    val background = MaterialTheme.colorScheme.surfaceVariant
    val route = MaterialTheme.colorScheme.primary
    val summary = stringResource(R.string.lb_map_summary, routes.size)

    Column {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(stringResource(R.string.lb_map_title), style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = { expanded = !expanded }) {
                Text(stringResource(if (expanded) R.string.lb_hide else R.string.lb_show))
            }
        }

        if (expanded) {
            // Shown only for an empty result, not while polygons is null, so a load in progress
            // shows no error. The Canvas is drawn in both cases.
            if (polygons?.isEmpty() == true) {
                Text(stringResource(R.string.lb_map_unavailable))
            }

            Canvas(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(if (isCompactHeight) 90.dp else 180.dp)
                        .clipToBounds()
                        .semantics { contentDescription = summary }
                        .pointerInput(Unit) {
                            // Each gesture multiplies zoom and clamps it to 1..4, so 3 × 1.5 = 4.5
                            // becomes 4. Pan accumulates without limit until reset.
                            detectTransformGestures { _, gesturePan, gestureZoom, _ ->
                                zoom = (zoom * gestureZoom).coerceIn(1f, 4f)
                                pan += gesturePan
                            }
                        },
            ) {
                drawRect(background)
                // Points are scaled about the center first and then translated by pan in screen
                // pixels, so a drag moves the map by the same on-screen distance at any zoom.
                withTransform({
                    translate(pan.x, pan.y)
                    scale(zoom, zoom, pivot = center)
                }) {
                    (polygons ?: emptyList()).forEach { polygon ->
                        val path = Path()
                        // Polygon points are fractions of the canvas, so (0.5, 0.25) lands at half
                        // the width and a quarter of the height.
                        polygon.forEachIndexed { index, point ->
                            val x = point.x * size.width
                            val y = point.y * size.height
                            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
                        }
                        path.close()
                        drawPath(path, land)
                    }
                    routes.forEach { item ->
                        val from = positionOf(item.from)
                        val to = positionOf(item.to)
                        // With no selection, every route is drawn at full color. Otherwise only
                        // the selected route is, and the rest fade to 20% alpha.
                        val isSelected = selectedId == null || selectedId == item.id
                        val tint = if (isSelected) route else route.copy(alpha = 0.2f)
                        val dx = kotlin.math.abs(to.x - from.x)
                        // Routes spanning less than half the canvas width are drawn directly.
                        // Wider ones are drawn the other way around the map.
                        if (dx < size.width / 2) {
                            val path =
                                Path().apply {
                                    moveTo(from.x, from.y)
                                    // The control point sits midway in x and above the higher
                                    // endpoint by 12% of dx. From (100, 80) to (300, 60), dx is
                                    // 200 and the control point is (200, 36).
                                    quadraticTo(
                                        (from.x + to.x) / 2,
                                        min(from.y, to.y) - (dx * 0.12f),
                                        to.x,
                                        to.y,
                                    )
                                }
                            // Stroke width is divided by zoom so it stays 2dp on screen after
                            // scaling. At zoom 4 it is 0.5dp in canvas units.
                            drawPath(
                                path,
                                tint,
                                style = Stroke(width = 2.dp.toPx() / zoom),
                            )
                        } else {
                            // Route crosses the map edge: draw it as two segments wrapping around.
                            drawLine(
                                tint,
                                from,
                                Offset(if (to.x < from.x) to.x + size.width else to.x - size.width, to.y),
                                strokeWidth = 2.dp.toPx() / zoom,
                            )
                            // With a width of 1000, from.x 900 and to.x 50, the first line runs to
                            // x 1050 past the right edge, and this one runs from x -100 to 50.
                            // clipToBounds hides the parts outside the canvas.
                            drawLine(
                                tint,
                                Offset(if (to.x < from.x) from.x - size.width else from.x + size.width, from.y),
                                to,
                                strokeWidth = 2.dp.toPx() / zoom,
                            )
                        }
                        // The endpoint dots use the same tint and zoom compensation, so the
                        // selected route's airports stand out as well.
                        drawCircle(tint, 3.dp.toPx() / zoom, from)
                        drawCircle(tint, 3.dp.toPx() / zoom, to)
                    }
                }
            }

            Text(stringResource(R.string.lb_map_help), style = MaterialTheme.typography.bodySmall)

            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Route ids are the list keys and must be unique. Tapping the selected id again
                // clears the selection.
                items(routes, key = { it.id }) { item ->
                    TextButton(
                        onClick = {
                            selectedId = if (selectedId == item.id) null else item.id
                        },
                    ) {
                        Text(item.id)
                    }
                }
            }

            // Resets zoom, pan and selection together, but leaves the expanded flag and the loaded
            // polygons as they are.
            TextButton(
                onClick = {
                    zoom = 1f
                    pan = Offset.Zero
                    selectedId = null
                },
            ) {
                Text(stringResource(R.string.lb_map_reset))
            }
        }
    }
}

// Equirectangular projection of the airport's coordinates onto the canvas.
private fun DrawScope.positionOf(airport: MapAirport): Offset =
    Offset(
        x = ((airport.longitude + 180.0) / 360.0 * size.width).toFloat(),
        y = ((90.0 - airport.latitude) / 180.0 * size.height).toFloat(),
    )
