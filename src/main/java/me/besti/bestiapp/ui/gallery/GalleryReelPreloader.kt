/*
 * Preloads the page after the current one in a gallery reel, once the current page reports that it
 * is loaded. A video is buffered in a muted, paused ExoPlayer kept in state. An image is handed to
 * Coil's loader as an enqueued request. Any earlier preload player is released on every key change
 * and when the composable leaves composition.
 */
package me.besti.bestiapp.ui.gallery

import android.net.Uri

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import coil.Coil
import coil.request.ImageRequest

// Warms up the page after the current one: a muted, paused player for videos, an enqueued image request otherwise.
@Composable
internal fun GalleryReelPreloadNext(
    pages: List<Map<String, String>>,
    currentPage: Int,
    isCurrentLoaded: Boolean,
) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    val imageLoader = Coil.imageLoader(context)
    // The factory is remembered per application context, so it is not rebuilt on each
    // recomposition.
    val dataSourceFactory = remember(appContext) {
        DefaultDataSource.Factory(
            appContext,
            DefaultHttpDataSource.Factory()
                .setUserAgent("Besti/1.0 (Android)")
                .setAllowCrossProtocolRedirects(true),
        )
    }
    // Holds at most one preload player at a time.
    val videoPreloadPlayer = remember { mutableStateOf<ExoPlayer?>(null) }

    DisposableEffect(Unit) {
        onDispose {
            // Frees the player's resources when the composable leaves composition.
            videoPreloadPlayer.value?.release()
            videoPreloadPlayer.value = null
        }
    }

    LaunchedEffect(currentPage, isCurrentLoaded, pages) {
        // A change of page, load state or pages first drops the old preload, so only the page
        // after the current position is buffered.
        videoPreloadPlayer.value?.release()
        videoPreloadPlayer.value = null
        if (!isCurrentLoaded) return@LaunchedEffect
        val next = currentPage + 1
        // For example, with 3 pages and currentPage 2, next is 3 and nothing is preloaded.
        if (next >= pages.size) return@LaunchedEffect
        val item = pages[next]
        if (isGalleryVideo(item)) {
            val url = galleryMediaUrl(item) ?: return@LaunchedEffect
            val player = ExoPlayer.Builder(appContext)
                .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
                .build()
                .apply {
                    setMediaItem(MediaItem.fromUri(Uri.parse(url)))
                    playWhenReady = false
                    volume = 0f
                    // `prepare()` with `playWhenReady` false and volume 0 starts buffering without
                    // sound or playback.
                    prepare()
                }
            videoPreloadPlayer.value = player
        } else {
            // The image request uses the same URL choice as the image page, with the media URL
            // first and the thumbnail second.
            val imageUrl = galleryImagePageUrl(item) ?: return@LaunchedEffect
            imageLoader.enqueue(
                ImageRequest.Builder(context)
                    .data(imageUrl)
                    .build(),
            )
        }
    }
}
