/*
 * Privacy toggles: crew names hidden by default, course type shown.
 */
package com.welvinix.app

data class AndroidPrivacySettings(
    val hidesCrewNames: Boolean = true,
    val hidesCourseType: Boolean = false
)
