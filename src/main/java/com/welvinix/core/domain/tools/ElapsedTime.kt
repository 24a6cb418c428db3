/*
 * Holds an elapsed span in minutes and whether it passes midnight.
 */
package com.welvinix.core.domain.tools

data class ElapsedTime(
    val minutes: Int,
    val crossesMidnight: Boolean,
)
