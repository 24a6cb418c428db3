/*
 * A callback that opens the rest tool by passing CrewTool.REST to onOpenTool.
 */
package com.welvinix.feature.tools

private class OpenRestToolAction(
    private val onOpenTool: (CrewTool) -> Unit
) : () -> Unit {
    override fun invoke() {
        onOpenTool(CrewTool.REST)
    }
}
