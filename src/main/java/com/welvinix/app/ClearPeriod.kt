/*
 * Lists two period lengths, a week and a month.
 */
package com.welvinix.app

enum class ClearPeriod { WEEK, MONTH }
