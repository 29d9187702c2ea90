/*
 * Renders a post media tile as a cropped, full-size image. A Coil request loads the preview URL,
 * and for videos a first-frame extraction takes over when no derived thumbnail URL exists or the
 * Coil load fails. Three state values keyed on media.url connect the two paths: the Coil error
 * listener sets useMmr, which relaunches the effect, and once the extracted bitmap is set it
 * replaces the Coil image on recomposition.
 */
package me.besti.bestiapp.ui.viewplace

import android.graphics.BitmapFactory

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import coil.compose.SubcomposeAsyncImage
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.besti.bestiapp.core.model.PostMedia
import me.besti.bestiapp.core.model.derivePostVideoThumbnailUrl
import me.besti.bestiapp.ui.gallery.postMediaPreviewUrl
import me.besti.bestiapp.ui.wizard.videoFirstFrameJpegFromUrl

/** Tile content: the image from its URL or a video's first frame; for a video whose Coil load fails, the first frame is extracted. */
@Composable
internal fun PostMediaThumb(
  media: PostMedia,
  modifier: Modifier = Modifier,
) {
  val context = LocalContext.current
  // The match ignores case, so a mime type such as "VIDEO/mp4" also counts as a video.
  val isVideo = media.mimeType.startsWith("video/", ignoreCase = true)
  val previewUrl =
    remember(media.url, media.thumbnailUrl) { postMediaPreviewUrl(media) }
  // Starts true only for videos with no derivable thumbnail URL, so extraction begins without
  // waiting for a Coil failure. Keying on media.url resets it when the tile shows other media.
  var useMmr by remember(media.url) {
    mutableStateOf(isVideo && derivePostVideoThumbnailUrl(media.url) == null)
  }
  val mmrBitmap: MutableState<ImageBitmap?> = remember(media.url) { mutableStateOf(null) }
  // Set once extraction has run, so a video whose preview and first frame both fail stops showing
  // the spinner.
  var mmrTried by remember(media.url) { mutableStateOf(false) }

  // useMmr is a key, so flipping it from the Coil listener restarts this effect.
  LaunchedEffect(media.url, useMmr) {
    if (!useMmr) return@LaunchedEffect
    // Skips a second extraction if the effect relaunches after a frame is already held.
    if (mmrBitmap.value != null) return@LaunchedEffect
    // If fetching or decoding the frame yields null, the bitmap stays null and the Coil path keeps
    // rendering.
    mmrBitmap.value =
      withContext(Dispatchers.IO) {
        videoFirstFrameJpegFromUrl(media.url)?.let { jpeg ->
          BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)?.asImageBitmap()
        }
      }
    // Set even when no frame was produced, which lets the error slot stop showing its spinner.
    mmrTried = true
  }

  // An extracted frame wins over Coil, and the return skips building the request.
  mmrBitmap.value?.let { bmp ->
    Image(
      bitmap = bmp,
      contentDescription = null,
      modifier = modifier.fillMaxSize(),
      contentScale = ContentScale.Crop,
    )
    return
  }

  // With no usable preview URL, a spinner is shown, and only an extracted frame can replace it.
  if (previewUrl.isNullOrBlank()) {
    Box(
      modifier = modifier.fillMaxSize(),
      contentAlignment = Alignment.Center,
    ) {
      CircularProgressIndicator(modifier = Modifier, strokeWidth = 2.dp)
    }
    return
  }

  val request =
    ImageRequest
      .Builder(context)
      .data(previewUrl)
      .crossfade(true)
      .listener(
        object : ImageRequest.Listener {
          override fun onStart(request: ImageRequest) {}

          override fun onCancel(request: ImageRequest) {}

          override fun onSuccess(
            request: ImageRequest,
            result: SuccessResult,
          ) {}

          override fun onError(
            request: ImageRequest,
            result: ErrorResult,
          ) {
            // Only videos fall back to extraction. Other media keep the empty error box.
            if (isVideo) useMmr = true
          }
        },
      ).build()

  SubcomposeAsyncImage(
    model = request,
    contentDescription = null,
    modifier = modifier.fillMaxSize(),
    contentScale = ContentScale.Crop,
    loading = {
      Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
      ) {
        CircularProgressIndicator(strokeWidth = 2.dp)
      }
    },
    error = {
      if (isVideo && !mmrTried) {
        // This spinner shows while extraction is still pending. After mmrTried is set, the tile
        // becomes an empty box.
        Box(
          modifier = Modifier.fillMaxSize(),
          contentAlignment = Alignment.Center,
        ) {
          CircularProgressIndicator(strokeWidth = 2.dp)
        }
      } else {
        Box(modifier = Modifier.fillMaxSize())
      }
    },
  )
}
