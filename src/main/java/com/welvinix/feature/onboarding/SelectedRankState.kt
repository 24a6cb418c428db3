/*
 * Each call creates a fresh, independent Compose state holding a pilot rank, which starts as
 * PilotProfessionalRank.CAPTAIN.
 */
package com.welvinix.feature.onboarding

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.welvinix.core.model.PilotProfessionalRank

internal object SelectedRankState : () -> MutableState<PilotProfessionalRank> {
    override fun invoke(): MutableState<PilotProfessionalRank> = mutableStateOf(PilotProfessionalRank.CAPTAIN)
}
