/*
 * Draws one 120 dp rounded media tile in a place post's lazy row and puts a dimmed play icon over
 * videos. The lazy list passes an index, which picks the media from items. A tap hands the
 * separate galleryItems list to the shell to open the gallery at that position.
 */
package me.besti.bestiapp.ui.viewplace

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import me.besti.bestiapp.core.model.PostMedia
import me.besti.bestiapp.ui.shell.ShellViewModel

internal class PlacePostCardItem(
    private val items: List<PostMedia>,
    private val galleryItems: List<Map<String, String>>,
    private val shell: ShellViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val media = items[index]
        // The prefix check ignores case, so "video/mp4" and "VIDEO/MP4" both count as video, and
        // any other MIME type shows as a plain thumbnail.
        val isVideo = media.mimeType.startsWith("video/", ignoreCase = true)

        Box(
            modifier = Modifier
                .size(120.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable {
                    // With an empty gallery a tap does nothing. This also guards the coerceIn
                    // below, which would throw because lastIndex is -1 and the range would be
                    // empty.
                    if (galleryItems.isNotEmpty()) {
                        // items and galleryItems are separate lists, so the index is clamped into
                        // the gallery's range: tapping index 4 with three gallery entries opens at
                        // 2.
                        shell.openImageGallery(
                            images = galleryItems,
                            startIndex = index.coerceIn(0, galleryItems.lastIndex)
                        )
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            PostMediaThumb(
                media = media,
                modifier = Modifier.fillMaxSize()
            )

            // The overlay is drawn after the thumbnail in the same Box, so the 35% black scrim and
            // the centred play icon sit on top of it.
            if (isVideo) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.35f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                        tint = Color.White
                    )
                }
            }
        }
    }
}
