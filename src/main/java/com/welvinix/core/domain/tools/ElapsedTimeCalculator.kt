/*
 * Measures minutes between two clock times within a day, wrapping past midnight, so 23:00 to 01:00
 * gives 120 with crossesMidnight true.
 */
package com.welvinix.core.domain.tools

object ElapsedTimeCalculator {
    fun calculate(startMinutes: Int, endMinutes: Int): ElapsedTime {
        require(startMinutes in 0 until 24 * 60 && endMinutes in 0 until 24 * 60)
        val crosses = endMinutes < startMinutes
        return ElapsedTime(
            minutes = endMinutes - startMinutes + if (crosses) 24 * 60 else 0,
            crossesMidnight = crosses,
        )
    }
}
