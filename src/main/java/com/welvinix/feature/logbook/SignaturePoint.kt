package com.welvinix.feature.logbook

/**
 * Un punto nel tracciato di una firma. [startsStroke] indica l'inizio di un nuovo
 * tratto.
 */
data class SignaturePoint(
    val x: Float,
    val y: Float,
    val startsStroke: Boolean = false,
)
