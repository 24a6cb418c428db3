/*
 * A callback that opens the FTL tool by passing CrewTool.FTL to onOpenTool.
 */
package com.welvinix.feature.tools

private class OpenFtlToolAction(
    private val onOpenTool: (CrewTool) -> Unit
) : () -> Unit {
    override fun invoke() {
        onOpenTool(CrewTool.FTL)
    }
}
