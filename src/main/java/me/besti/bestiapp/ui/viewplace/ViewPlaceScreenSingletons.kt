/*
 * Holds reusable Compose content lambdas for the place-view screen: list items for loading, empty
 * and bottom padding, top-bar glyphs, dialog titles and texts, button labels, and an image-loading
 * placeholder. Each lambda is built once when the object is first used, so callers get the same
 * instance on every call instead of a new lambda per recomposition. The receiver types match the
 * slots that take them: LazyItemScope for list items, RowScope for button content, and
 * SubcomposeAsyncImageScope for Coil's loading slot. None of the lambdas holds state; every one
 * draws fixed content.
 */
package me.besti.bestiapp.ui.viewplace

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

import me.besti.bestiapp.R
import me.besti.bestiapp.ui.theme.BestiSwiftPink

internal object ViewPlaceScreenSingletons {
    @JvmField
    val postsLoadingItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            contentAlignment = Alignment.Center
        ) {
            // The spinner sits centred in a full-width box with 32dp padding, so the list item
            // stays the same height while posts load.
            CircularProgressIndicator(color = BestiSwiftPink)
        }
    }
    @JvmField
    val postsEmptyItem: @Composable LazyItemScope.() -> Unit = {
        PostsEmptyState()
    }
    /**
     * The 80dp spacer keeps the last list item from ending flush with the bottom edge.
     */
    @JvmField
    val bottomSpaceItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(80.dp))
    }
    /**
     * The close control is drawn as a white 18sp text character rather than an icon.
     */
    @JvmField
    val closeGlyph: @Composable () -> Unit = {
        Text(
            text = "✕",
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium
        )
    }
    @JvmField
    val shareIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Share,
            contentDescription = stringResource(R.string.view_place_share),
            tint = Color.White
        )
    }
    /**
     * The RowScope receiver lets these lambdas go straight into button content slots.
     */
    @JvmField
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel))
    }
    @JvmField
    val deleteDialogTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.view_place_delete_title))
    }
    @JvmField
    val deleteDialogText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.view_place_delete_confirmation))
    }
    /**
     * This shows the same string as okButtonText, but it is kept as a separate instance.
     */
    @JvmField
    val deleteConfirmButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.ok))
    }
    @JvmField
    val errorDialogTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.error))
    }
    /**
     * The icon has no content description because the text next to it labels the button. The 20dp
     * icon, the 8dp gap and the text all use the theme's error colour.
     */
    @JvmField
    val deleteButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.error
        )
        Spacer(Modifier.size(8.dp))
        Text(
            text = stringResource(R.string.view_place_delete_button),
            color = MaterialTheme.colorScheme.error
        )
    }
    /**
     * The Loading state argument goes unused, and the spinner fills the image's bounds.
     */
    @JvmField
    val imageLoadingSpinner: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = BestiSwiftPink)
        }
    }
    @JvmField
    val reportButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.view_place_report_button),
            color = MaterialTheme.colorScheme.error
        )
    }
    @JvmField
    val okButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.ok))
    }
}
