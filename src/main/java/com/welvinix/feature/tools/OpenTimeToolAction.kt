/*
 * A callback that opens the time tool by passing CrewTool.TIME to onOpenTool.
 */
package com.welvinix.feature.tools

private class OpenTimeToolAction(
    private val onOpenTool: (CrewTool) -> Unit
) : () -> Unit {
    override fun invoke() {
        onOpenTool(CrewTool.TIME)
    }
}
