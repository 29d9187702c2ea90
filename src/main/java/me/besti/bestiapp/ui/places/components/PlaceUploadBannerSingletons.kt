/*
 * Keeps the place upload banner's retry and dismiss button labels as object-held composable
 * lambdas. Each one reads its string resource when composed, so the text follows the current
 * configuration.
 */
package me.besti.bestiapp.ui.places.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.besti.bestiapp.R

@Suppress("ktlint")
internal object PlaceUploadBannerSingletons {
  public
      /**
       * Retry label; the RowScope receiver lets it serve as a button's content.
       */
      val retryLabel: @Composable RowScope.() -> Unit =
      {
        Text(text = stringResource(id = R.string.place_upload_retry))
  }

  public
      /**
       * Dismiss label, resolved from string resources when composed.
       */
      val dismissLabel: @Composable RowScope.() -> Unit =
      {
        Text(text = stringResource(id = R.string.place_upload_dismiss))
  }
}
