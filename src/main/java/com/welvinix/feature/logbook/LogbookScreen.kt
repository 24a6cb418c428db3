/*
 * Renders the logbook as one Compose screen that shows either an entry editor or a searchable
 * list, depending on whether `state.editor` is set. Data flows one way: everything shown comes
 * from `LogbookState`, and every user action goes back out through the callbacks. The only local
 * state is the search text and the signature pad's measured size. The block-time summary and the
 * signature pad are separate helpers. The pad stores touch points scaled to 0..1 of its size and
 * redraws them at the current size.
 */
package com.welvinix.feature.logbook

import androidx.annotation.StringRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welvinix.core.domain.logbook.LogbookBlockPeriodSummary
import com.welvinix.core.domain.logbook.LogbookBlockPeriodTotal
import java.util.Locale
import kotlin.math.max

/**
 * Stateless apart from the search query. It never changes `LogbookState` itself; it only calls the
 * callbacks, so the caller must update `state` for anything to change on screen.
 */
@Composable
fun LogbookScreen(
    state: LogbookState,
    onOpen: (String) -> Unit,
    onNew: () -> Unit,
    onField: (LogbookField, String) -> Unit,
    onSimulator: (Boolean) -> Unit,
    onCopyBlock: (LogbookField) -> Unit,
    onSignature: (List<SignaturePoint>) -> Unit,
    onCaptureMcdu: () -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
    onExport: () -> Unit,
    onExportPdf: () -> Unit
) {
    // The query is kept with `remember`, not `rememberSaveable`, so it is lost on configuration
    // change. It only filters rows in this composable and is never passed to the callbacks.
    var query by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        if (state.busy) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        if (state.unreadableRecords > 0) {
            Text(
                stringResource(R.string.lb_unreadable, state.unreadableRecords),
                color = MaterialTheme.colorScheme.error
            )
        }
        // `when` is used as an argument here, so it must cover every `LogbookProblem` value.
        // Adding a new value will not compile until it is mapped to a string.
        state.problem?.let {
            Text(
                stringResource(
                    when (it) {
                        LogbookProblem.SIGN_IN -> R.string.lb_signin
                        LogbookProblem.CONFLICT -> R.string.lb_conflict
                        LogbookProblem.REMOVED -> R.string.lb_removed
                        LogbookProblem.PROTECTED -> R.string.lb_protected
                        LogbookProblem.INVALID -> R.string.lb_invalid
                        LogbookProblem.FAILED -> R.string.lb_failed
                    }
                ),
                color = MaterialTheme.colorScheme.error
            )
        }
        val editor = state.editor
        // A non-null editor switches to edit mode. The title, summary, search, exports, route map
        // and list are then not composed at all.
        if (editor != null) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Cancel and Save are both disabled while `busy`, so neither can fire again while
                // work is still pending.
                TextButton(onCancel, enabled = !state.busy) {
                    Text(stringResource(R.string.lb_cancel))
                }
                Button(onSave, enabled = !state.busy) {
                    Text(stringResource(R.string.lb_save))
                }
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item {
                    LogbookEditorHeader(onCaptureMcdu, state, editor, onSimulator)
                }
                // Shows one editor row per `LogbookField` value, in the order the enum declares
                // them.
                items(LogbookField.entries) { field ->
                    LogbookFieldRow(
                        field = field,
                        editor = editor,
                        state = state,
                        onField = onField,
                        onCopyBlock = onCopyBlock
                    )
                }
                item {
                    SignatureItemContent(editor, onSignature, state)(this)
                }
                item {
                    LogbookEditorFooter()
                }
            }
        } else {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(stringResource(R.string.lb_title), style = MaterialTheme.typography.headlineSmall)
                Button(onNew, enabled = !state.busy) {
                    Text(stringResource(R.string.lb_add))
                }
            }
            state.blockPeriodSummary?.let { BlockPeriodSummary(it) }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text(stringResource(R.string.lb_search)) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
            // Export is enabled only when the screen is not busy, no record is unreadable, and
            // `state.rows` is not empty. The check uses the unfiltered rows, so the search query
            // never changes whether export is allowed.
            TextButton(
                onClick = onExport,
                enabled = !state.busy && state.unreadableRecords == 0 && state.rows.isNotEmpty()
            ) {
                Text(stringResource(R.string.lb_export_csv))
            }
            TextButton(
                onClick = onExportPdf,
                enabled = !state.busy && state.unreadableRecords == 0 && state.rows.isNotEmpty()
            ) {
                Text(stringResource(R.string.lb_export_pdf))
            }
            LogbookRouteMap(state.routes)
            // A blank query, including one that is only whitespace, keeps every row. Otherwise a
            // row stays if any of its field values contains the query, ignoring case. For example,
            // a query of "egll" keeps a row with a field value "EGLL".
            val visibleRows = state.rows.filter { row ->
                query.isBlank() || row.fields.values.any { it.contains(query, ignoreCase = true) }
            }
            // The empty message appears above the list, and the list header is still composed
            // below it.
            if (visibleRows.isEmpty()) {
                Text(
                    stringResource(R.string.lb_empty),
                    modifier = Modifier.padding(vertical = 16.dp)
                )
            }
            // `weight(1f)` gives the list the Column's remaining height. The inner width is fixed
            // at 140dp per field, so columns do not shrink and the row scrolls sideways instead.
            // With 10 fields, that is 1400dp.
            Box(Modifier.weight(1f).horizontalScroll(rememberScrollState())) {
                LazyColumn(modifier = Modifier.width(140.dp * LogbookField.entries.size)) {
                    item {
                        LogbookListHeader()
                    }
                    // Keying by `id` keeps each item's composition tied to its record when
                    // filtering removes or shifts rows.
                    items(visibleRows, key = { it.id }) { row ->
                        LogbookRowItem(row, state, onOpen)
                    }
                }
            }
        }
    }
}

/**
 * Shows block time for the week, month and last twelve months. It lays them out in a row, or in a
 * column at large font scales.
 */
@Composable
private fun BlockPeriodSummary(summary: LogbookBlockPeriodSummary) {
    val spacing = 8.dp
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = spacing),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(
            text = stringResource(R.string.lb_block_summary),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // Pairs each label resource with its total. The "year" label is shown with
        // `lastTwelveMonths`.
        val periods = listOf(
            R.string.lb_block_week to summary.week,
            R.string.lb_block_month to summary.month,
            R.string.lb_block_year to summary.lastTwelveMonths
        )
        // Large font scales stack the periods vertically instead of side by side
        if (LocalDensity.current.fontScale > 1.4f) {
            Column(verticalArrangement = Arrangement.spacedBy(spacing)) {
                periods.forEach { (label, total) ->
                    BlockPeriodValue(label = label, total = total)
                }
            }
        } else {
            // `weight(1f)` on each value splits the row into three equal columns.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(spacing),
                verticalAlignment = Alignment.Top
            ) {
                periods.forEach { (label, total) ->
                    BlockPeriodValue(label = label, total = total, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Shows one period's label, its total as hours and minutes, and a pending count when there is one.
 */
@Composable
private fun BlockPeriodValue(
    @StringRes label: Int,
    total: LogbookBlockPeriodTotal,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier) {
        Text(text = stringResource(label), style = MaterialTheme.typography.labelMedium)
        // Shows a dash when only pending flights exist, since no recorded time is available.
        // Otherwise minutes become zero-padded hours and minutes: 135 gives "02:15", and 6000
        // gives "100:00" because `%02d` sets only a minimum width. With no flights at all it shows
        // "00:00". `Locale.ROOT` keeps the digits ASCII.
        Text(
            text = if (total.recordedFlights == 0 && total.pendingFlights > 0) {
                "—"
            } else {
                "%02d:%02d".format(Locale.ROOT, total.minutes / 60, total.minutes % 60)
            },
            style = MaterialTheme.typography.titleMedium
        )
        // The pending count appears whenever any flights are pending, including alongside a real
        // total.
        if (total.pendingFlights > 0) {
            Text(
                text = stringResource(R.string.lb_block_pending, total.pendingFlights),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Collects a drawn signature as points scaled to the pad's size and reports the full updated list
 * through `onChange` on every drag event.
 */
@Composable
internal fun SignaturePad(
    points: List<SignaturePoint>,
    onChange: (List<SignaturePoint>) -> Unit,
    enabled: Boolean
) {
    // Width and height start at 1 and are never set below 1, so the divisions in the drag handlers
    // never divide by zero.
    var width by remember { mutableIntStateOf(1) }
    var height by remember { mutableIntStateOf(1) }
    // `pointerInput` restarts only when `enabled` changes. These wrappers let the running gesture
    // code read the latest points and callback without restarting it.
    val latestPoints by rememberUpdatedState(points)
    val latestOnChange by rememberUpdatedState(onChange)
    val stroke = MaterialTheme.colorScheme.onSurface
    val background = MaterialTheme.colorScheme.surfaceVariant

    Canvas(
        Modifier
            .fillMaxWidth()
            .height(150.dp)
            .onSizeChanged {
                width = max(it.width, 1)
                height = max(it.height, 1)
            }
            .pointerInput(enabled) {
                // When disabled, the input block returns at once and no gestures are handled.
                // Changing `enabled` restarts the block because it is the key.
                if (!enabled) {
                    return@pointerInput
                }

                // Points of the signature while a drag is in progress, stored normalised to the pad size
                var tentativePoints = latestPoints
                // Drag start begins a new stroke from the parent's current points, so a list the
                // parent has cleared starts empty. Each drag event then appends to the local list,
                // so fast events do not depend on a recomposition in between. For example, a touch
                // at x=50 on a 200-pixel-wide pad is stored as 0.25.
                detectDragGestures(
                    onDragStart = { initial ->
                        tentativePoints = latestPoints + SignaturePoint(
                            initial.x / width,
                            initial.y / height,
                            startsStroke = true
                        )
                        latestOnChange(tentativePoints)
                    },
                    onDrag = { change, _ ->
                        change.consume()
                        tentativePoints = tentativePoints + SignaturePoint(
                            change.position.x / width,
                            change.position.y / height,
                            startsStroke = false
                        )
                        latestOnChange(tentativePoints)
                    }
                )
            }
    ) {
        // Draws the background first, then builds one path from all the points.
        drawRect(background)
        val path = Path()
        points.forEachIndexed { index, point ->
            val x = point.x.coerceIn(0f, 1f) * size.width
            val y = point.y.coerceIn(0f, 1f) * size.height
            // The first point, and any point that starts a stroke, moves the pen without drawing a
            // line, so separate strokes are not joined.
            if (index == 0 || point.startsStroke) {
                path.moveTo(x, y)
            } else {
                path.lineTo(x, y)
            }
        }
        // The stroke width of 4 is in pixels, not dp, so the line looks thinner on denser screens.
        drawPath(path, stroke, style = Stroke(width = 4f))
    }
}
