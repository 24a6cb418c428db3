/*
 * Callback that first marks family access open through setFamilyAccessOpen and then runs the
 * refresh callback, in that order.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

internal class OpenFamilyAccess(
    private val onRefreshFamilyAccess: () -> Unit,
    private val familyAccessOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setFamilyAccessOpen(familyAccessOpen, true)
        onRefreshFamilyAccess()
    }
}
