/*
 * Creates a fresh Compose flag for the family access view, starting as false.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object FamilyAccessOpenFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
