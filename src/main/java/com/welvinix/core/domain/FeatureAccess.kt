/*
 * Holds one on/off flag per app feature, as granted to a role by ProfileFeaturePolicy.
 */
package com.welvinix.core.domain

data class FeatureAccess(
    val calendar: Boolean,
    val logbook: Boolean,
    val personalDocuments: Boolean,
    val flightDocuments: Boolean,
    val payroll: Boolean,
    val crewTools: Boolean,
    val calendarDeletion: Boolean,
)
