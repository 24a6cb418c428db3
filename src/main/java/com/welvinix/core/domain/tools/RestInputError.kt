/*
 * Reasons the rest calculator rejects its input, one for each kind of failed check.
 */
package com.welvinix.core.domain.tools

enum class RestInputError {
    PEOPLE,
    AVAILABLE_TIME,
    GAP,
    START_TIME,
    INSUFFICIENT_TIME,
    GROUP_SIZE,
}
