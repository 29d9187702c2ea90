/*
 * Renders a place upload's status line, a progress bar while the upload is unfinished, and
 * end-aligned action buttons once it ends. The job's phase picks which parts appear: a failed
 * upload offers Retry and Dismiss, a completed one only Dismiss, and the caller handles both
 * callbacks.
 */
package me.besti.bestiapp.ui.places.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.besti.bestiapp.data.wizard.PlaceUploadPhase
import me.besti.bestiapp.data.wizard.PlaceUploadUiState
import me.besti.bestiapp.ui.theme.BestiSwiftPink

/**
 * Compact progress banner for a place upload, with retry and dismiss actions once it has finished.
 */
@Composable
fun PlaceUploadBanner(
    upload: PlaceUploadUiState,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once per composition; the three phase checks below all rest on this value.
    val phase = upload.job.phaseEnum()
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = upload.statusLine,
            style = MaterialTheme.typography.bodyMedium,
        )
        if (phase != PlaceUploadPhase.COMPLETED && phase != PlaceUploadPhase.FAILED) {
            // Progress goes in as a lambda, so the bar reads it at draw time rather than during
            // composition.
            LinearProgressIndicator(
                progress = { upload.progress },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                color = BestiSwiftPink,
            )
        }
        // Aligned to the column's end, so the buttons sit at the trailing edge below the text or
        // bar.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
            modifier = Modifier.align(Alignment.End),
        ) {
            // Retry is placed before Dismiss, so a failed upload shows both in that order.
            if (phase == PlaceUploadPhase.FAILED) {
                TextButton(onClick = onRetry) { Text("Retry") }
            }
            // While the upload is still running, neither condition holds and the row stays empty.
            if (phase == PlaceUploadPhase.COMPLETED || phase == PlaceUploadPhase.FAILED) {
                TextButton(onClick = onDismiss) {
                    Text("Dismiss")
                }
            }
        }
    }
}
