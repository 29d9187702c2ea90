/*
 * Holds the loading and error slot lambdas for a place row's SubcomposeAsyncImage. Each one is
 * typed with Coil's subcompose scope and the matching painter state, so it fits that image's
 * loading and error parameters directly. Both ignore the state argument and fill the whole image
 * slot, so they take whatever size the row gives the image. The spinner uses the app's pink, and
 * the error tile uses the theme's surfaceVariant, read when it is composed.
 */
package me.besti.bestiapp.ui.places.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import me.besti.bestiapp.ui.theme.BestiSwiftPink

/**
 * Each lambda is a single val on this object, so every row shares one instance.
 */
@Suppress("ktlint")
internal object PlaceRowSingletons {
  // Shown while the place image is loading.
  public
      val loadingSpinner: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
      { _ ->
        Box(modifier = Modifier.fillMaxSize(), contentAlignment =
        Alignment.Center) {
            // A 36 dp spinner with a 3 dp stroke, centred in a box that fills the image slot.
            CircularProgressIndicator(modifier = Modifier.size(size = 36.dp)
                    , color = BestiSwiftPink, strokeWidth = 3.dp)
        }
  }

  // Shown when the place image failed to load.
  public
      /**
       * Only a surfaceVariant fill, with no icon or text, so a failed image leaves a blank tile.
       */
      val errorPlaceholder: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit =
      { _ ->
        Box(modifier =
                Modifier.fillMaxSize().background(color = MaterialTheme.colorScheme.surfaceVariant))
  }
}
