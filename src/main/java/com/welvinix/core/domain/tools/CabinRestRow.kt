/*
 * Holds one table row: a through value plus three class values, the last two optional.
 */
package com.welvinix.core.domain.tools

data class CabinRestRow(val through: Int, val class1: Int, val class2: Int?, val class3: Int?)
