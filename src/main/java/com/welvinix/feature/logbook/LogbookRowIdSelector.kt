/*
 * Turns a logbook row into its id, widened to the type Any.
 */
package com.welvinix.feature.logbook

internal object LogbookRowIdSelector : (LogbookRow) -> Any {
    public override fun invoke(it: LogbookRow): Any = it.id
}
