/*
 * Maps each FlightDocumentType to its string resource and returns a composable showing it, which
 * callers such as FileButtonLabel invoke as content.
 */
package com.welvinix.feature.upload

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// The type's name, as the package's mail lists it.
internal fun DocumentTypeLabel(type: FlightDocumentType): @Composable () -> Unit = {
    Text(
        stringResource(
            when (type) {
                // The when has no else, so a new FlightDocumentType must get a label here before
                // this compiles.
                FlightDocumentType.JOURNEY_LOG -> R.string.flight_docs_journey
                FlightDocumentType.TECH_LOG -> R.string.flight_docs_tech
                FlightDocumentType.LOADSHEET -> R.string.flight_docs_loadsheet
                FlightDocumentType.FUEL -> R.string.flight_docs_fuel
                FlightDocumentType.OTHER -> R.string.flight_docs_other
            },
        ),
    )
}
