/*
 * Holds a display name and base IATA code, each defaulting empty.
 */
package com.welvinix.app

data class AndroidProfileSettings(
    val displayName: String = "",
    val baseIATA: String = ""
)
