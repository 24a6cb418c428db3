/*
 * String callback that stores each received text unchanged in the shared following-rest state.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetDiscretionFollowingRestText(private val discretionFollowingRestText: MutableState<String>): (String) ->
    Unit {
    override fun invoke(it: String) { discretionFollowingRestText.value = it }
}
