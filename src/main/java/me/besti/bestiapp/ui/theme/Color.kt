/*
 * Defines the brand colours as ARGB Compose values, with BestiPink as an alias of BestiSwiftPink.
 */
package me.besti.bestiapp.ui.theme

import androidx.compose.ui.graphics.Color

val BestiSwiftPink = Color(0xFFFB1C5B)
val BestiAccentMagenta = Color(0xFFE60066)
val BestiPink = BestiSwiftPink
val BestiPinkDark = Color(0xFFC2185A)
val BestiSurface = Color(0xFFFFFBFE)
val BestiOnSurface = Color(0xFF1C1B1F)
