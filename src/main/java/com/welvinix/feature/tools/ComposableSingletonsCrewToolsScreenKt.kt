/*
 * Holds six fixed composable row contents, each drawing one Text label; four read localized
 * strings at composition time and two show literal symbols.
 */
package com.welvinix.feature.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// TextButton labels shared by CrewToolsScreen
internal object `ComposableSingletons$CrewToolsScreenKt` {
  /**
   * As vals on an object, each lambda is created once and shared by every caller rather than
   * rebuilt on each composition.
   */
  internal val `lambda-1`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.add_time))
  }

  internal val `lambda-2`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.clear_times))
  }

  /**
   * The label text is written as a Unicode escape.
   */
  internal val `lambda-3`: @Composable RowScope.() -> Unit = {
      Text("\u2212")
  }

  internal val `lambda-4`: @Composable RowScope.() -> Unit = {
      Text("+")
  }

  internal val `lambda-5`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.remove_group))
  }

  internal val `lambda-6`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.add_group))
  }
}
