package com.welvinix.feature.onboarding

import com.welvinix.core.model.PilotProfessionalRank
import com.welvinix.core.model.UserRole

/**
 * Risultato dell'onboarding: il ruolo scelto dall'utente, con grado e aeroporto base
 * opzionali.
 */
data class OnboardingResult(
    val role: UserRole,
    val pilotRank: PilotProfessionalRank?,
    val baseAirportCode: String? = null,
)
