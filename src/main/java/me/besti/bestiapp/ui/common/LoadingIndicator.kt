/*
 * Shows a loading badge: a 100 dp square with 15 dp rounded corners, filled with the magenta
 * accent at 80% opacity, with a white spinner stacked above a small white "Loading" label.
 */
package me.besti.bestiapp.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.besti.bestiapp.ui.theme.BestiAccentMagenta

@Composable
fun BestiLoadingIndicator(modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, so any padding it adds sits outside the
    // tinted square. The clip comes before the background, so the fill takes the rounded corners.
    Box(
        modifier = modifier
            .size(100.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(BestiAccentMagenta.copy(alpha = 0.8f)),
        contentAlignment = Alignment.Center,
    ) {
        // The column wraps its content, so the Box's centre alignment places the spinner and label
        // in the middle.
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(36.dp),
                color = Color.White,
                strokeWidth = 3.dp
            )
            Text(
                text = "Loading",
                color = Color.White,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
