/*
 * Two flags, both false by default, for whether Apple completion is running or has failed.
 */
package com.welvinix.app

data class AppleCompletionState(
    val running: Boolean = false,
    val failed: Boolean = false,
)
