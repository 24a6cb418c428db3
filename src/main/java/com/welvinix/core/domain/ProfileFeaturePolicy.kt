/*
 * Maps every UserRole to a fixed FeatureAccess: the family role gets only the calendar, and the
 * three crew roles get every feature.
 */
package com.welvinix.core.domain

import com.welvinix.core.model.UserRole

object ProfileFeaturePolicy {
    /**
     * Feature access granted to each user role.
     */
    fun accessFor(role: UserRole): FeatureAccess = when (role) {
        // Family users may view the calendar but may not delete from it.
        UserRole.FAMILY -> FeatureAccess(
            calendar = true,
            logbook = false,
            personalDocuments = false,
            flightDocuments = false,
            payroll = false,
            crewTools = false,
            calendarDeletion = false,
        )
        // All three roles share one grant, and a new UserRole will not compile until it is handled
        // here.
        UserRole.PILOT,
        UserRole.EXTERNAL_PILOT,
        UserRole.CABIN_CREW -> FeatureAccess(
            calendar = true,
            logbook = true,
            personalDocuments = true,
            flightDocuments = true,
            payroll = true,
            crewTools = true,
            calendarDeletion = true,
        )
    }
}
