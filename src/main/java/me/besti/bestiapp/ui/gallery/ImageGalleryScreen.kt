/*
 * Shows a full-screen, black-backed reel of gallery items that moves through images and videos by
 * taps and timers, not by swipes. ImageGalleryScreen filters the input and owns the pager. It also
 * owns three pieces of shared state: the current video's progress fraction, a reel generation
 * counter, and a ready flag for the current page. It hands callbacks that read or write this state
 * to each page. Image pages advance once the top progress row has animated for
 * IMAGE_REEL_DURATION_MS, and video pages advance once their ExoPlayer reaches the ended state.
 * Each page change scrolls the pager, then bumps the generation, then resets video progress;
 * stepping past the last page closes the gallery through the shell model.
 */
package me.besti.bestiapp.ui.gallery

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.besti.bestiapp.R
import me.besti.bestiapp.ui.shell.ShellViewModel

/**
 * How long an image page stays up before the reel moves on: 5_000 ms is five seconds, animated
 * linearly by StoryReelProgressRow.
 */
private const val IMAGE_REEL_DURATION_MS = 5_000

/** Full-screen gallery overlay showing images and videos as a story reel. */
@Composable
fun ImageGalleryScreen(
    shell: ShellViewModel,
    images: List<Map<String, String>>,
    startIndex: Int = 0,
) {
    // Keyed on images, so the filter reruns only when a different list is passed in. Every later
    // index (pager page, progress segment, counter) refers to this filtered list, not to the
    // original.
    val items = remember(images) { images.filter { isDisplayableGalleryItem(it) } }
    // The start index is clamped into the filtered range: startIndex 7 with 3 items opens on page
    // 2, and a negative index opens on page 0. An empty list uses page 0 with a page count of
    // zero.
    val pagerState = rememberPagerState(
        initialPage = if (items.isEmpty()) {
            0
        } else {
            startIndex.coerceIn(0, items.lastIndex)
        },
        pageCount = { items.size },
    )
    // Fraction from 0 to 1 of the current video played. It is written only by the current video
    // page's progress callback and is reset to 0 after every page change.
    var videoProgressFraction by remember { mutableFloatStateOf(0f) }
    // Bumped after each page change. StoryReelProgressRow keys its image animation on this value
    // together with the page, so a change in either restarts the image timer from zero.
    var reelGeneration by remember { mutableIntStateOf(0) }
    // Set to true only by the current page's onLoaded callback, and passed to
    // GalleryReelPreloadNext as its third argument.
    var currentPageReadyForProgress by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Clears the ready flag whenever the page or generation changes, so a load reported for an
    // earlier page does not carry over to the new one.
    LaunchedEffect(pagerState.currentPage, reelGeneration) {
        currentPageReadyForProgress = false
    }

    // Preloads the next reel item once the current page has loaded.
    GalleryReelPreloadNext(
        items,
        pagerState.currentPage,
        currentPageReadyForProgress,
    )

    // Tap zones: the left half goes back, the right half goes forward. Each page lays them over
    // its media, and a video page under its error overlay, so the overlay's button keeps its taps.
    val tapZones: @Composable () -> Unit = {
        Row(
            Modifier
                .fillMaxSize(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The two zones have equal weight and fill the screen height. Neither has an
            // indication or interaction source, so a tap gives no ripple or pressed feedback.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable(interactionSource = null, indication = null) {
                        // On page 0 this does nothing, so the reel never wraps around to the end.
                        goToPrevious(
                            pagerState = pagerState,
                            scope = scope,
                            onReelGenerationChange = { reelGeneration++ },
                            onVideoProgressChange = { videoProgressFraction = it },
                        )
                    },
            )
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable(interactionSource = null, indication = null) {
                        // On the last page this closes the gallery instead of moving.
                        goToNext(
                            pagerState = pagerState,
                            items = items,
                            model = shell,
                            scope = scope,
                            onReelGenerationChange = { reelGeneration++ },
                            onVideoProgressChange = { videoProgressFraction = it },
                        )
                    },
            )
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // With nothing to show, only a centered message is drawn.
        if (items.isEmpty()) {
            Text(
                text = stringResource(R.string.view_place_gallery_empty),
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                style = MaterialTheme.typography.bodyLarge,
            )
        } else {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RectangleShape),
                // Pages change only through the tap zones and the reel, not by swiping.
                userScrollEnabled = false,
            ) { page ->
                val item = items[page]
                // Captured when the page composes. Every callback below checks it, so a page that
                // is not current cannot mark readiness, write progress or advance the reel.
                val isCurrent = page == pagerState.currentPage
                Box(Modifier.fillMaxSize().clipToBounds()) {
                    when {
                        // A video item whose galleryMediaUrl is null, or an image item whose
                        // galleryImagePageUrl is null, renders nothing inside this box.
                        isGalleryVideo(item) -> galleryMediaUrl(item)?.let { url ->
                            GalleryVideoPage(
                                streamUrl = url,
                                isActive = isCurrent,
                                onLoaded = {
                                    if (isCurrent) {
                                        // Only the current page's load reaches the shared ready
                                        // flag.
                                        currentPageReadyForProgress = true
                                    }
                                },
                                onPlaybackEnded = {
                                    if (isCurrent) {
                                        // The end of the current video advances the reel the same
                                        // way an elapsed image timer does.
                                        advanceOrDismiss(
                                            pagerState = pagerState,
                                            items = items,
                                            model = shell,
                                            scope = scope,
                                            onReelGenerationChange = { reelGeneration++ },
                                            onVideoProgressChange = { videoProgressFraction = it },
                                        )
                                    }
                                },
                                onProgress = { fraction ->
                                    if (isCurrent) {
                                        // Progress from an inactive video page is dropped, so the
                                        // bar only tracks the page on screen.
                                        videoProgressFraction = fraction
                                    }
                                },
                                tapZones = tapZones,
                            )
                        }
                        else -> galleryImagePageUrl(item)?.let { url ->
                            GalleryImagePage(
                                url = url,
                                onLoaded = {
                                    if (isCurrent) {
                                        currentPageReadyForProgress = true
                                    }
                                },
                            )
                        }
                    }
                    // Image pages get the tap zones here, layered above the image. Video pages
                    // place them inside GalleryVideoPage instead.
                    if (!isGalleryVideo(item)) tapZones()
                }
            }

            // This branch runs only with at least one item, and currentPage indexes the filtered
            // list.
            val currentItem = items[pagerState.currentPage]
            Column(
                Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(top = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // With a single item there is no progress row and no counter. A lone image
                // therefore never starts a timer and stays until it is closed. A lone video still
                // closes the gallery when it ends, because advanceOrDismiss sees page 0 as the
                // last index.
                if (items.size > 1) {
                    StoryReelProgressRow(
                        pageCount = items.size,
                        currentPage = pagerState.currentPage,
                        isCurrentVideo = isGalleryVideo(currentItem),
                        videoProgress = videoProgressFraction,
                        reelGeneration = reelGeneration,
                        onImageSegmentComplete = {
                            advanceOrDismiss(
                                pagerState = pagerState,
                                items = items,
                                model = shell,
                                scope = scope,
                                onReelGenerationChange = { reelGeneration++ },
                                onVideoProgressChange = { videoProgressFraction = it },
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                    )
                    // Gap between the progress segments and the button row.
                    Spacer(Modifier.height(12.dp))
                }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Closes the gallery at any time through the shell model, whatever page or
                    // playback state is current.
                    GalleryCircleButton(
                        onClick = { shell.dismissImageGallery() },
                        description = stringResource(R.string.view_place_gallery_close),
                    ) {
                        Icon(
                            Icons.Default.Close,
                            contentDescription = null,
                            tint = Color.White,
                        )
                    }
                    if (items.size > 1) {
                        // The counter is 1-based: on page index 2 of 5, the string receives 3 and
                        // 5.
                        Text(
                            text = stringResource(
                                R.string.view_place_gallery_counter,
                                pagerState.currentPage + 1,
                                items.size,
                            ),
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color.Black.copy(alpha = 0.55f))
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                            color = Color.White,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    } else {
                        // Takes the counter's place in the SpaceBetween row when there is only one
                        // item.
                        Spacer(Modifier.size(1.dp))
                    }
                }
            }
        }
    }
}

/** Moves to the next page, or closes the gallery when already on the last one. */
private fun advanceOrDismiss(
    pagerState: PagerState,
    items: List<Map<String, String>>,
    model: ShellViewModel,
    scope: CoroutineScope,
    onReelGenerationChange: () -> Unit,
    onVideoProgressChange: (Float) -> Unit,
) {
    // Uses >= so that the last page or any later one closes the gallery. For example, with 4 items
    // page 3 dismisses and page 2 moves on to 3.
    if (pagerState.currentPage >= items.lastIndex) {
        model.dismissImageGallery()
    } else {
        // The scroll happens first, then the generation bump and the progress reset. The timer
        // keys and the empty bar therefore apply to the page just reached.
        scope.launch {
            // scrollToPage jumps without animation, and an offset of 0 lands exactly on the page
            // boundary.
            pagerState.scrollToPage(pagerState.currentPage + 1, pageOffsetFraction = 0f)
            onReelGenerationChange()
            onVideoProgressChange(0f)
        }
    }
}

/**
 * Left-half tap handler: it steps back one page with the same generation bump and progress reset
 * as advancing. It has no effect on page 0, so the gallery stays open there.
 */
private fun goToPrevious(
    pagerState: PagerState,
    scope: CoroutineScope,
    onReelGenerationChange: () -> Unit,
    onVideoProgressChange: (Float) -> Unit,
) {
    if (pagerState.currentPage > 0) {
        scope.launch {
            pagerState.scrollToPage(pagerState.currentPage - 1, pageOffsetFraction = 0f)
            onReelGenerationChange()
            onVideoProgressChange(0f)
        }
    }
}

/**
 * Right-half tap handler. It delegates unchanged to advanceOrDismiss, so a tap behaves exactly
 * like the reel finishing the current page.
 */
private fun goToNext(
    pagerState: PagerState,
    items: List<Map<String, String>>,
    model: ShellViewModel,
    scope: CoroutineScope,
    onReelGenerationChange: () -> Unit,
    onVideoProgressChange: (Float) -> Unit,
) {
    advanceOrDismiss(
        pagerState = pagerState,
        items = items,
        model = model,
        scope = scope,
        onReelGenerationChange = onReelGenerationChange,
        onVideoProgressChange = onVideoProgressChange,
    )
}

/**
 * Draws one 2 dp segment per page over a 35% white track. Earlier pages are fully filled, later
 * pages stay empty, and the current page fills from video progress or from a timed animation. For
 * images this composable also drives the reel: when the animation reaches 1 it calls
 * onImageSegmentComplete.
 */
@Composable
private fun StoryReelProgressRow(
    pageCount: Int,
    currentPage: Int,
    isCurrentVideo: Boolean,
    videoProgress: Float,
    reelGeneration: Int,
    onImageSegmentComplete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.height(2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        repeat(pageCount) { index ->
            Box(
                Modifier
                    .weight(1f)
                    .height(2.dp)
                    .clip(RoundedCornerShape(1.dp))
                    .background(Color.White.copy(alpha = 0.35f)),
            ) {
                when {
                    index < currentPage ->
                        Box(Modifier.fillMaxSize().background(Color.White))
                    index == currentPage -> {
                        if (isCurrentVideo) {
                            // The width follows the clamped video progress, so 0.4 fills 40% of
                            // the segment and out-of-range values fill none or all of it.
                            Box(
                                Modifier
                                    .fillMaxWidth(fraction = videoProgress.coerceIn(0f, 1f))
                                    .fillMaxHeight()
                                    .background(Color.White),
                            )
                        } else {
                            // Keyed like the effect below. After every navigation a fresh
                            // Animatable starts at 0, and the old effect is cancelled before it
                            // can report completion.
                            val imageProgress = remember(currentPage, reelGeneration) { Animatable(0f) }
                            LaunchedEffect(currentPage, reelGeneration) {
                                // Resets to 0 in case the Animatable already holds a value.
                                imageProgress.snapTo(0f)
                                imageProgress.animateTo(
                                    1f,
                                    animationSpec = tween(
                                        durationMillis = IMAGE_REEL_DURATION_MS,
                                        easing = LinearEasing,
                                    ),
                                )
                                // Reached only if the five-second animation finishes uncancelled.
                                // Leaving the page, bumping the generation or leaving composition
                                // cancels the effect first.
                                onImageSegmentComplete()
                            }
                            Box(
                                Modifier
                                    .fillMaxWidth(fraction = imageProgress.value.coerceIn(0f, 1f))
                                    .fillMaxHeight()
                                    .background(Color.White),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Round, translucent, clickable box. Its accessible name and Button role come from this semantics
 * block, not from the child icon, whose contentDescription is null.
 */
@Composable
private fun GalleryCircleButton(
    onClick: () -> Unit,
    description: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = modifier
            .semantics {
                contentDescription = description
                role = Role.Button
            }
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable(onClick = onClick)
            .padding(12.dp),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/**
 * Loads url with Coil and fits the image inside the page. onLoaded fires only from the request's
 * success listener, so a failed load shows the broken-image icon and never marks the page ready.
 */
@Composable
private fun GalleryImagePage(
    url: String,
    onLoaded: () -> Unit,
) {
    val context = LocalContext.current
    val request = ImageRequest.Builder(context)
        .data(url)
        .listener(
            onSuccess = { _, _ -> onLoaded() },
        )
        .build()
    SubcomposeAsyncImage(
        model = request,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Fit,
        loading = {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color.White)
            }
        },
        error = {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Icon(
                    Icons.Default.BrokenImage,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(96.dp),
                )
            }
        },
    )
}

/**
 * Plays one stream in an ExoPlayer that belongs to this page. The player is built and prepared
 * when the page composes or streamUrl changes, and released when its disposable effect leaves.
 * Activation seeks to the start and plays; deactivation pauses. While the page is active, a 50 ms
 * polling loop reports progress and reports the ended state once. A playback error shows a message
 * overlay with a button that hands the URL to another app.
 */
@Composable
private fun GalleryVideoPage(
    streamUrl: String,
    isActive: Boolean,
    onLoaded: () -> Unit,
    onPlaybackEnded: () -> Unit,
    onProgress: (Float) -> Unit,
    tapZones: @Composable () -> Unit,
) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    // Both messages are resolved during composition because the player listener cannot call
    // stringResource. They are also keys of the listener effect.
    val videoUnsupported = stringResource(R.string.view_place_gallery_video_unsupported_device)
    val videoErrorText = stringResource(R.string.view_place_gallery_video_error)
    // Keyed on streamUrl, so a new URL starts with no error and with the ended flag cleared.
    var videoError by remember(streamUrl) { mutableStateOf<String?>(null) }
    var endedForThisActivation by remember(streamUrl) { mutableStateOf(false) }
    // Built on the application context, so this factory and the renderers factory are recreated
    // only if that context changes.
    val dataSourceFactory = remember(appContext) {
        // The HTTP source follows redirects that switch between http and https.
        DefaultDataSource.Factory(
            appContext,
            DefaultHttpDataSource.Factory()
                .setUserAgent("Besti/1.0 (Android)")
                .setAllowCrossProtocolRedirects(true),
        )
    }
    val renderersFactory = remember(appContext) {
        DefaultRenderersFactory(appContext).apply {
            // Decoder fallback lets the renderer try another decoder when the preferred one fails
            // to initialise.
            setEnableDecoderFallback(true)
        }
    }
    // A new player is built and prepared for each URL. Preparation starts as soon as the page
    // composes, even when the page is inactive, but playback waits until the activation effect
    // sets playWhenReady.
    val exoPlayer = remember(streamUrl, dataSourceFactory, renderersFactory) {
        ExoPlayer.Builder(appContext)
            .setRenderersFactory(renderersFactory)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build().apply {
                // The true argument makes the player manage audio focus for this movie-type media.
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .setUsage(C.USAGE_MEDIA)
                        .build(),
                    true,
                )
                setMediaItem(MediaItem.fromUri(Uri.parse(streamUrl)))
                prepare()
            }
    }
    // Holds the inflated PlayerView so that disposal can detach the released player from it.
    val playerView = remember { mutableStateOf<PlayerView?>(null) }
    // The listener is created once per effect run. Reading these updated-state values gives it the
    // latest active flag and onLoaded, not the ones captured at creation.
    val latestIsActive by rememberUpdatedState(isActive)
    val latestOnLoaded by rememberUpdatedState(onLoaded)

    // On disposal the listener is removed, the player is stopped and released, and then it is
    // unbound from the view. The player's lifetime ends with this effect.
    DisposableEffect(exoPlayer, streamUrl, videoUnsupported, videoErrorText) {
        val listener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                val invalidState = error.cause as? IllegalStateException
                // Only an IllegalStateException cause whose message is exactly "Invalid DPB size"
                // is reported as unsupported on this device. Every other error gets the generic
                // text.
                val reason = if (invalidState?.message == "Invalid DPB size") {
                    videoUnsupported
                } else {
                    videoErrorText
                }
                videoError = reason
            }

            // Reports loaded only on reaching the ready state while no error is set and the page
            // is active. An inactive page that finishes buffering stays silent.
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (
                    playbackState == Player.STATE_READY &&
                    videoError == null &&
                    latestIsActive
                ) {
                    latestOnLoaded()
                }
            }
        }
        exoPlayer.addListener(listener)
        onDispose {
            exoPlayer.removeListener(listener)
            exoPlayer.stop()
            exoPlayer.release()
            playerView.value?.player = null
        }
    }

    // Runs on every change of the active flag. Becoming active restarts from 0 and plays; becoming
    // inactive pauses. Both paths clear the ended flag and report 0 progress.
    LaunchedEffect(isActive, streamUrl) {
        endedForThisActivation = false
        if (isActive) {
            exoPlayer.seekTo(0L)
            exoPlayer.playWhenReady = true
            onProgress(0f)
        } else {
            exoPlayer.playWhenReady = false
            exoPlayer.pause()
            onProgress(0f)
        }
    }

    // Polls only while active, and going inactive cancels the loop. Duration is not positive until
    // the media is known, so progress is skipped until then. For example, a position of 3000 ms in
    // a 12000 ms video reports 0.25.
    LaunchedEffect(isActive, exoPlayer) {
        if (!isActive) return@LaunchedEffect
        while (true) {
            val dur = exoPlayer.duration
            if (dur > 0L) {
                onProgress((exoPlayer.currentPosition.toFloat() / dur).coerceIn(0f, 1f))
            }
            // The flag makes onPlaybackEnded fire at most once per activation, and the loop stops
            // right after.
            if (exoPlayer.playbackState == Player.STATE_ENDED && !endedForThisActivation) {
                endedForThisActivation = true
                onPlaybackEnded()
                break
            }
            delay(50)
        }
    }

    Box(Modifier.fillMaxSize()) {
        // The player is bound to the view only while this page is active; otherwise the view is hidden.
        AndroidView(
            factory = { ctx ->
                LayoutInflater.from(ctx).inflate(R.layout.gallery_player_view, null, false) as PlayerView
            },
            update = { pv ->
                playerView.value = pv
                if (isActive) {
                    pv.visibility = View.VISIBLE
                    // update reruns on recomposition, so the binding follows each change of
                    // isActive.
                    pv.player = exoPlayer
                } else {
                    // Unbind the player but keep the view instance.
                    pv.player = null
                    pv.visibility = View.INVISIBLE
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        tapZones()

        // Copied into a local variable because a delegated state property cannot be smart-cast to
        // non-null.
        val err = videoError
        if (err != null) {
            Column(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.82f))
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = err,
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(16.dp))
                TextButton(
                    onClick = {
                        runCatching {
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(streamUrl)),
                            )
                        }
                    },
                ) {
                    Text(stringResource(R.string.view_place_gallery_open_external))
                }
            }
        }
    }
}
