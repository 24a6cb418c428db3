/*
 * Callback that closes family access by passing false to setFamilyAccessOpen.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

internal class CloseFamilyAccess(
    private val familyAccessOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setFamilyAccessOpen(familyAccessOpen, false)
    }
}
