/*
 * Carries an id, an integer title and an icon per destination.
 */
package com.welvinix.app

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ShellDestination(val id: String, val title: Int, val icon: ImageVector)
