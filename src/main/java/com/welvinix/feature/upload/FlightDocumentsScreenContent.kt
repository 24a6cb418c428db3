/*
 * Builds the upload screen as a lazy list. It places an actions row first, then one row per file
 * in state, then the flight-info and send sections, passing each callback down unchanged.
 */
package com.welvinix.feature.upload

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

/**
 * Returns the content rather than emitting it, so it runs only when a lazy list invokes it. File
 * rows are keyed by uri, so two files with the same uri break the list.
 */
fun FlightDocumentsScreenContent(
    state: FlightDocumentPackageState,
    onAddFiles: () -> Unit,
    onTakePhoto: () -> Unit,
    onRemove: (String) -> Unit,
    onType: (String, FlightDocumentType) -> Unit,
    onFlight: (String?) -> Unit,
    onManualFlight: (String) -> Unit,
    onSend: () -> Unit,
): LazyListScope.() -> Unit =
    {
        item {
            FlightDocumentActions(
                onAddFiles = onAddFiles,
                onTakePhoto = onTakePhoto,
            )
        }
        items(
            items = state.files,
            key = { file -> file.uri },
        ) { file ->
            FlightDocumentRow(
                file = file,
                onRemove = onRemove,
                onType = onType,
            )
        }
        item {
            FlightInfoSection(
                state = state,
                onFlight = onFlight,
                onManualFlight = onManualFlight,
            )
        }
        item {
            // Like the flight section, it gets the whole state rather than selected fields.
            SendSection(
                state = state,
                onSend = onSend,
            )
        }
    }
