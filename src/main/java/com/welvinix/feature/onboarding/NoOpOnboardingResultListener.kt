/*
 * A callable listener that ignores every onboarding result passed to it.
 */
package com.welvinix.feature.onboarding

internal object NoOpOnboardingResultListener : (OnboardingResult) -> Unit {
    override fun invoke(result: OnboardingResult) = Unit
}
