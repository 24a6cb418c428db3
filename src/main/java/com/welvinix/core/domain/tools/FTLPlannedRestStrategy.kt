/*
 * Lists three planned rest strategies, one of which is a not-applicable choice.
 */
package com.welvinix.core.domain.tools

enum class FTLPlannedRestStrategy { NOT_APPLICABLE, TWO_HOURS_BEFORE_AND_AFTER, FOUR_HOURS_AFTER }
