/*
 * Declares three return status values that carry no data of their own.
 */
package com.welvinix.core.domain.tools

enum class FTLReturnStatus {
    CALCULATED,
    MISSING_DATA,
    NOT_EVALUATED,
}
