package com.welvinix.feature.payroll

/**
 * What a StateCard reports; it picks the card's colours.
 */
internal enum class StateKind { ERROR }
