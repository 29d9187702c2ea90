/*
 * Pairs a queued upload job with its progress and a status line for display.
 */
package me.besti.bestiapp.data.wizard

data class PlaceUploadUiState(
    val job: PlaceUploadJob,
    val progress: Float,
    val statusLine: String,
)
