/*
 * Wraps content in Material 3 with a fixed light colour scheme built from the brand colours and
 * the custom Typography. No dark scheme is defined here.
 */
package me.besti.bestiapp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Colour roles not listed keep their lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = BestiPink,
    onPrimary = Color.White,
    primaryContainer = BestiPinkDark,
    onPrimaryContainer = Color.White,
    secondary = BestiPinkDark,
    onSecondary = Color.White,
    tertiary = BestiPink,
    background = BestiSurface,
    onBackground = BestiOnSurface,
    surface = BestiSurface,
    onSurface = BestiOnSurface
)

@Composable
fun BestiTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = LightColors,
        typography = Typography,
        content = content
    )
}
