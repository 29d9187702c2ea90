/*
 * Turns player events into Compose state. A ready player clears the shared error text and, while
 * active, runs the current load callback. Errors store a message for the user to see.
 */
package me.besti.bestiapp.ui.gallery

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

internal class GalleryVideoListener(
    private val playbackError: MutableState<String?>,
    private val isActiveState: State<Boolean>,
    private val onLoadedState: State<() -> Unit>,
    private val unsupportedMsg: String,
    private val genericErrorMsg: String,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
            playbackError.value = null
            // Reading these States when the event fires uses the newest active flag and callback
            // rather than the ones present at construction.
            if (isActiveState.value) {
                onLoadedState.value.invoke()
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        val isFormatIssue =
            error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ||
                error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
                error.errorCode == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED
        val message =
            when {
                // Decoder failures, and messages containing that text in any letter case, map to
                // the unsupported message. Otherwise the raw error message is used, or the generic
                // one when it is null.
                isFormatIssue -> unsupportedMsg
                error.message?.contains("NO_EXCEEDS_CAPABILITIES", true) == true -> unsupportedMsg
                else -> error.message ?: genericErrorMsg
            }
        playbackError.value = message
    }
}
