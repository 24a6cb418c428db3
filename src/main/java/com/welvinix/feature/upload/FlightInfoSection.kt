/*
 * Builds the flight selector of a document package entirely from FlightDocumentPackageState. It
 * shows one radio row per roster flight, a no-flight row and a free-text field. Selection is read
 * from state.selectedFlightID, and row taps go to click objects built around onFlight. Text edits
 * go out through onManualFlight, so the caller owns and updates all of this state.
 */
package com.welvinix.feature.upload

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Which flight the package is for: one of the roster's flights, none, or a flight typed in.
@Composable
internal fun FlightInfoSection(
    state: FlightDocumentPackageState,
    onFlight: (String?) -> Unit,
    onManualFlight: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(stringResource(R.string.flight_docs_flight), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.flight_docs_flight_help), style = MaterialTheme.typography.bodySmall)
        // A row is selected by id equality, so flights sharing an id would all show as selected.
        state.flights.forEach { flight ->
            FlightChoiceRow(
                label = flight.label,
                selected = state.selectedFlightID == flight.id,
                onClick = remember(onFlight, flight) { FlightChoiceClick(onFlight, flight) },
            )
        }
        // This row is selected whenever selectedFlightID is null. The manual text is not consulted
        // for it.
        FlightChoiceRow(
            label = stringResource(R.string.flight_docs_no_flight),
            selected = state.selectedFlightID == null,
            onClick = remember(onFlight) { NoFlightClick(onFlight) },
        )
        // The field shows state.manualFlight, so typed text appears only after onManualFlight
        // writes it back into the state.
        OutlinedTextField(
            value = state.manualFlight,
            onValueChange = onManualFlight,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.flight_docs_manual)) },
            singleLine = true,
        )
    }
}

/**
 * A radio row where a tap on either the row or the button itself runs the same onClick.
 */
@Composable
private fun FlightChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().selectable(selected = selected, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Text(label)
    }
}
