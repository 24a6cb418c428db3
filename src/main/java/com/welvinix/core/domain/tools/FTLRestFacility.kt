/*
 * Declares three rest facility classes; declaration order fixes each constant's ordinal.
 */
package com.welvinix.core.domain.tools

enum class FTLRestFacility {
    CLASS_1,
    CLASS_2,
    CLASS_3,
}
