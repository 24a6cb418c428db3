/*
 * Shared no-op callback that does nothing when invoked and returns Unit.
 */
package com.welvinix.app

internal object MiPrograAppShellEmptyAction1 : () -> Unit {
    override fun invoke() = Unit
}
