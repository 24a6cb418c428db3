/*
 * Walks a first-time user through a sequence of pages chosen by role, then reports the choices
 * through onFinish. Four saveable values hold the state: a page index, the role, the rank and the
 * raw base text. Each composition rebuilds the page-key list from the role and shows the key at
 * the saved index. The role page must come first because it decides whether the rank, base and
 * import pages exist. OptionRow is the shared single-choice row that the role and rank pages draw
 * with.
 */
package com.welvinix.feature.onboarding

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.welvinix.core.model.AirportIdentity
import com.welvinix.core.model.AirportInput
import com.welvinix.core.model.PilotProfessionalRank
import com.welvinix.core.model.UserRole

/**
 * First-start pages: tagline, role, rank (pilots only), base and roster import (crew only), then
 * the account page, whose finish button emits the [OnboardingResult]. A base that is not three or
 * four letters blocks the base page; one missing from [airports] is kept as entered.
 */
@Composable
fun OnboardingWelcomeScreen(
    airports: Map<String, AirportIdentity>,
    onFinish: (OnboardingResult) -> Unit = NoOpOnboardingResultListener,
) {
    // The page is stored as an index into pages, not as a key, so the same number can point at a
    // different page once the role changes the list.
    val page = rememberSaveable(init = PageState)
    val role = rememberSaveable(init = SelectedRoleState)
    val rank = rememberSaveable(init = SelectedRankState)
    val base = rememberSaveable(init = BaseAirportState)
    // Both pilot roles get the rank page, and both keep a rank in the result.
    val pilot = role.value == UserRole.PILOT || role.value == UserRole.EXTERNAL_PILOT
    // Every role except FAMILY counts as crew and gets the base and import pages.
    val crew = role.value != UserRole.FAMILY
    // Page keys in order, with role-dependent ones dropped as null. PILOT gets six pages (tagline,
    // role, rank, base, import, account), CABIN_CREW gets five without rank, and FAMILY gets
    // three: tagline, role, account.
    val pages = listOfNotNull(
        "tagline",
        "role",
        "rank".takeIf { pilot },
        "base".takeIf { crew },
        "import".takeIf { crew },
        "account",
    )
    // A role change can shorten the list, so the index is kept inside it.
    val current = pages[page.intValue.coerceAtMost(pages.lastIndex)]
    // Rebuilt from the raw text and the airport map on every composition. Its isMalformed, code,
    // airport and canonicalCode drive the base page, the Continue button and the result.
    val airport = AirportInput(base.value, airports)
    // System back steps the same index down as the Back button. It is disabled on the first page,
    // so there it falls through to the default back behaviour.
    BackHandler(enabled = page.intValue > 0) { page.intValue -= 1 }
    Surface(Modifier.fillMaxSize()) {
        // The column scrolls so long pages fit small screens. Padding comes after verticalScroll,
        // so the padding scrolls with the content.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Only "account" is left for the else branch, so the else renders the account page.
            when (current) {
                "tagline" -> {
                    Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineLarge)
                    Text(stringResource(R.string.onboarding_tagline), style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(R.string.onboarding_calendar_month))
                }
                "role" -> {
                    Text(stringResource(R.string.onboarding_role_title), style = MaterialTheme.typography.headlineMedium)
                    Text(stringResource(R.string.onboarding_role_explanation))
                    // Rows appear in this order, each marked selected when it equals the current
                    // role.
                    listOf(
                        UserRole.PILOT to R.string.role_pilot,
                        UserRole.EXTERNAL_PILOT to R.string.role_external_pilot,
                        UserRole.CABIN_CREW to R.string.role_cabin_crew,
                        UserRole.FAMILY to R.string.role_family,
                    ).forEach { (option, label) ->
                        OptionRow(
                            stringResource(label),
                            role.value == option,
                            RoleOptionSelection({ role.value = it }, option),
                        )
                    }
                }
                "rank" -> {
                    Text(stringResource(R.string.onboarding_rank_title), style = MaterialTheme.typography.headlineMedium)
                    // Only CAPTAIN and FIRST_OFFICER are offered. The rank value survives a later
                    // switch to a non-pilot role but is dropped from the result then.
                    OptionRow(stringResource(R.string.rank_captain), rank.value == PilotProfessionalRank.CAPTAIN) {
                        rank.value = PilotProfessionalRank.CAPTAIN
                    }
                    OptionRow(stringResource(R.string.rank_first_officer), rank.value == PilotProfessionalRank.FIRST_OFFICER) {
                        rank.value = PilotProfessionalRank.FIRST_OFFICER
                    }
                }
                "base" -> {
                    Text(stringResource(R.string.onboarding_base_label), style = MaterialTheme.typography.headlineMedium)
                    // The field writes the raw text straight into base, and AirportInput judges it
                    // on the next composition.
                    OutlinedTextField(
                        value = base.value,
                        onValueChange = { base.value = it },
                        label = { Text(stringResource(R.string.onboarding_base_label)) },
                        supportingText = { Text(stringResource(R.string.onboarding_base_hint)) },
                        isError = airport.isMalformed,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Checked in this order. A malformed code shows the error. A well-formed,
                    // non-empty code missing from airports shows the unverified note but still
                    // allows Continue. A known airport shows its label. Empty, well-formed input
                    // shows nothing.
                    if (airport.isMalformed) {
                        Text(stringResource(R.string.onboarding_base_invalid), color = MaterialTheme.colorScheme.error)
                    } else if (airport.code.isNotEmpty() && airport.airport == null) {
                        Text(stringResource(R.string.onboarding_base_unverified))
                    } else if (airport.airport != null) {
                        Text(airport.airport.label)
                    }
                }
                "import" -> {
                    Text(stringResource(R.string.onboarding_import_title), style = MaterialTheme.typography.headlineMedium)
                    Text(stringResource(R.string.onboarding_import_steps))
                }
                else -> {
                    Text(stringResource(R.string.onboarding_account_title), style = MaterialTheme.typography.headlineMedium)
                    Text(stringResource(R.string.onboarding_account_explanation))
                    Text(stringResource(R.string.onboarding_sync), style = MaterialTheme.typography.titleSmall)
                    Text(stringResource(R.string.onboarding_same_account))
                    Text(stringResource(R.string.onboarding_offline))
                }
            }
            // SpaceBetween puts Back at the start and the forward button at the end. The Spacer on
            // the first page is a second child, so the lone forward button is still pushed to the
            // end instead of sitting at the start.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                if (page.intValue > 0) {
                    TextButton(onClick = { page.intValue -= 1 }) { Text(stringResource(R.string.onboarding_back)) }
                } else {
                    Spacer(Modifier)
                }
                // On the account page the forward button emits the result instead of moving to
                // another page.
                if (current == "account") {
                    // The base is kept only for crew and only when non-empty. FAMILY always sends
                    // null, and crew who left the field empty also send null.
                    Button(onClick = {
                        // Rank and base are only sent for the roles whose pages asked for them.
                        onFinish(
                            OnboardingResult(
                                role = role.value,
                                pilotRank = rank.value.takeIf { pilot },
                                baseAirportCode = airport.canonicalCode.takeIf { crew && it.isNotEmpty() },
                            ),
                        )
                    }) { Text(stringResource(R.string.onboarding_finish)) }
                } else {
                    // The next index comes from the current key's position, not the stored index
                    // plus one, so an out-of-range stored index is corrected. For a pilot on
                    // "rank", indexOf is 2, so page becomes 3, which is "base". Continue is
                    // disabled only on the base page and only while the input is malformed.
                    Button(
                        onClick = { page.intValue = pages.indexOf(current) + 1 },
                        enabled = current != "base" || !airport.isMalformed,
                    ) { Text(stringResource(R.string.onboarding_continue)) }
                }
            }
        }
    }
}

/** One choice of a single-choice list: the whole row selects it. Settings and the language picker use it too. */
@Composable
internal fun OptionRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // The whole row carries the click and the RadioButton role. The RadioButton gets a null
    // onClick, so a tap, and the accessibility action, is handled once by the row.
    Row(
        Modifier.fillMaxWidth().selectable(selected = selected, role = Role.RadioButton, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(label)
    }
}
