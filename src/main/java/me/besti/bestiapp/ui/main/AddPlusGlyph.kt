/*
 * Draws a centred plus as two white strokes that run the full width and height of the canvas and
 * cross at its midpoint, with the stroke width scaled to the canvas.
 */
package me.besti.bestiapp.ui.main

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap

/** White "+" drawn inside the bottom bar's add circle; its size comes from [modifier]. */
@Composable
fun AddPlusGlyph(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // The stroke is 14% of the shorter side, so a 50 by 40 px canvas gets a 5.6 px stroke.
        val stroke = size.minDimension * 0.14f
        val cx = size.width / 2f
        val cy = size.height / 2f
        drawLine(Color.White, Offset(cx, 0f), Offset(cx, size.height), stroke, StrokeCap.Round)
        drawLine(Color.White, Offset(0f, cy), Offset(size.width, cy), stroke, StrokeCap.Round)
    }
}
