package com.welvinix.feature.tools

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.welvinix.core.domain.tools.FTLLocalResolution
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * The zone is set so instants can be formatted at all; both choices print as UTC wall time, minute
 * precision.
 */
private val utcFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC)

// Shows the zone used for a local time; if that time does not exist, a warning,
// and if it is ambiguous, buttons to pick the earlier or later UTC instant.
@Composable
private fun FTLLocalChoice(
    resolution: FTLLocalResolution,
    selectedFold: String,
    zone: String?,
    onFoldChange: (String) -> Unit,
) {
    // Without a zone no local time can be resolved, so only the prompt shows and nothing below
    // runs.
    if (zone.isNullOrBlank()) {
        Text(
            stringResource(R.string.ftl_local_needs_airport),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
        return
    }
    Text(
        zone,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // Any other resolution shows just the zone.
    when (resolution) {
        FTLLocalResolution.Nonexistent -> {
            Text(
                stringResource(R.string.ftl_local_nonexistent),
                color = MaterialTheme.colorScheme.error,
            )
        }
        is FTLLocalResolution.Ambiguous -> {
            Text(
                stringResource(R.string.ftl_local_ambiguous),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The strings passed to onFoldChange must match the selectedFold checks below; any
            // other selectedFold value leaves neither button marked.
            TextButton(onClick = { onFoldChange("earlier") }) {
                val mark = if (selectedFold == "earlier") "✓ " else ""
                Text(mark + stringResource(R.string.ftl_local_first, utcFormat.format(resolution.earlier)))
            }
            TextButton(onClick = { onFoldChange("later") }) {
                val mark = if (selectedFold == "later") "✓ " else ""
                Text(mark + stringResource(R.string.ftl_local_second, utcFormat.format(resolution.later)))
            }
        }
        else -> {}
    }
}
