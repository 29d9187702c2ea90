/*
 * Undoes a gallery video effect on disposal by detaching the listener, unbinding the player view
 * and then releasing the player.
 */
package me.besti.bestiapp.ui.gallery

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

internal class GalleryVideoDisposable(
    private val player: ExoPlayer,
    private val listener: GalleryVideoListener,
    private val playerViewState: MutableState<PlayerView?>,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        // Unbinding first means the view never points at a released player.
        playerViewState.value?.player = null
        player.release()
    }
}
