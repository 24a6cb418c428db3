/*
 * No-argument action that passes the bound row's id to onOpen.
 */
package com.welvinix.feature.logbook

internal class OpenRowAction(
    private val onOpen: (String) -> Unit,
    private val row: LogbookRow
) : () -> Unit {
    public override fun invoke() {
        onOpen.invoke(row.id)
    }
}
