/*
 * Wraps content in MaterialTheme with one of two fixed color schemes, chosen by a darkTheme flag
 * that defaults to the system setting. Each scheme sets only some roles, and the rest keep the
 * lightColorScheme or darkColorScheme defaults.
 */
package com.welvinix.core.designsystem

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * These three colors are used only by the light scheme.
 */
private val MiPrograBlue = Color(0xFF0A6FE8)
private val MiPrograNavy = Color(0xFF07152E)
private val MiPrograSky = Color(0xFFE8F2FF)

private val LightColors: ColorScheme =
    lightColorScheme(
        primary = MiPrograBlue,
        onPrimary = Color.White,
        primaryContainer = MiPrograSky,
        onPrimaryContainer = MiPrograNavy,
        background = Color(0xFFF6F8FC),
        surface = Color.White,
        onSurface = MiPrograNavy,
    )

/**
 * No onPrimaryContainer is set here, so that role keeps the darkColorScheme default.
 */
private val DarkColors: ColorScheme =
    darkColorScheme(
        primary = Color(0xFF73B2FF),
        onPrimary = Color(0xFF002D62),
        primaryContainer = Color(0xFF064B99),
        background = Color(0xFF09101D),
        surface = Color(0xFF111A29),
        onSurface = Color(0xFFF2F6FF),
    )

/**
 * MiProgra's fixed product palette; dynamic color is not used.
 */
@Composable
fun MiPrograTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // An explicit darkTheme = false gives LightColors even when the system is in dark mode.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content,
    )
}
