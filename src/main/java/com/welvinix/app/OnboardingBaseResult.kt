/*
 * Enumerates three outcome values that an onboarding base step can report.
 */
package com.welvinix.app

enum class OnboardingBaseResult { WAITING_FOR_PROFILE, PRESERVED_EXISTING, APPLIED }
