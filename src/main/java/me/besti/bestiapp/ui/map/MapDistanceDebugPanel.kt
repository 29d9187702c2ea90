/*
 * Shows a dismissible card of map distance debug text. The caller supplies a snapshot, which
 * MapDistanceDebug.formatSnapshot turns into the body text, and an onDismiss callback that the
 * Close button runs. The panel holds no state of its own beyond its scroll position, so showing or
 * hiding it is up to the caller.
 */
package me.besti.bestiapp.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.besti.bestiapp.debug.MapDistanceDebug

@Composable
fun MapDistanceDebugPanel(
    snapshot: MapDistanceDebug.Snapshot,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so its placement and sizing apply before the full-width
    // background and inner padding.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.95f),
                RoundedCornerShape(12.dp),
            )
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Distance debug (Logcat: BestiMapDistance)",
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The body is capped at 220 dp and scrolls within that height, so a long snapshot cannot
        // push the Close button off the card. Small monospace type keeps the columns of text
        // aligned.
        Text(
            text = MapDistanceDebug.formatSnapshot(snapshot),
            modifier = Modifier
                .heightIn(max = 220.dp)
                .verticalScroll(rememberScrollState())
                .padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 10.sp,
            lineHeight = 13.sp,
            fontFamily = FontFamily.Monospace,
        )
        TextButton(onClick = onDismiss, modifier = Modifier.padding(top = 4.dp)) {
            Text("Close")
        }
    }
}
