/*
 * A second stateless no-op callback; invoking it has no effect.
 */
package com.welvinix.app

internal object MiPrograAppShellEmptyAction2 : () -> Unit {
    override fun invoke() = Unit
}
