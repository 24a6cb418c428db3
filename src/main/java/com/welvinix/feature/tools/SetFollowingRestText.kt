/*
 * Text callback that stores each new string in followingRestText as typed, without parsing or
 * validation.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetFollowingRestText(private val followingRestText: MutableState<String>) :
    (String) -> Unit {
    override operator fun invoke(it: String) {
        followingRestText.value = it
    }
}
