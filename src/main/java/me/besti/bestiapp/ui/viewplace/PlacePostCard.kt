/*
 * Draws one place post as a flat white card, and the empty-state message for a place with no
 * posts. PlacePostCard turns post.media into gallery items and builds the per-index media item,
 * key and content type from helper classes. The first three of these are remembered against
 * post.media, so they are rebuilt only when the media list changes. The media strip is a LazyRow
 * that asks those helpers about each index, while the header, body and reaction count read post
 * fields directly.
 */
package me.besti.bestiapp.ui.viewplace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp


import me.besti.bestiapp.R
import me.besti.bestiapp.core.model.PlacePost
import me.besti.bestiapp.ui.common.UserAvatar
import me.besti.bestiapp.ui.gallery.postMediaToGalleryItems
import me.besti.bestiapp.ui.shell.ShellViewModel
import me.besti.bestiapp.ui.theme.BestiSwiftPink

/** One post of a place: author, date, text, its media (a tap opens the gallery) and reactions. */
@Composable
internal fun PlacePostCard(
    post: PlacePost,
    shell: ShellViewModel,
    modifier: Modifier = Modifier,
) {
    // Recomputed only when post.media changes; the same list goes into mediaItem below, which has
    // the same key.
    val galleryItems = remember(post.media) { postMediaToGalleryItems(post.media) }
    // Also keyed on galleryItems and shell, so a new shell instance yields a new item builder.
    val mediaItem = remember(post.media, galleryItems, shell) {
        PlacePostCardItem(post.media, galleryItems, shell)
    }
    // Each key is the index, a dash and the media url. For example, index 2 with url a.jpg gives
    // 2-a.jpg, and the index prefix keeps keys distinct when two media share a url.
    val mediaKey = remember(post.media) { PlacePostCardItemKey(post.media) { index, media -> "$index-${media.url}" } }
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                UserAvatar(post.authorImageUrl, 36.dp)
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(
                        text = post.authorName.orEmpty(),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Shows the text before the first 'T', so an ISO-style date-time shows only
                    // its date part; substringBefore returns the whole string when there is no
                    // 'T'.
                    Text(
                        text = post.timestamp.substringBefore('T'),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Blank content drops both the text and its spacer, so the gap before the media or
            // reactions is not doubled.
            if (post.content.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                Text(text = post.content, style = MaterialTheme.typography.bodyMedium)
            }
            // An empty media list skips the row and its spacer.
            if (post.media.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // LazyRow keys must be unique within the row; when mediaKey returns null the
                    // plain index is used instead. mediaItem is called with this item scope as its
                    // first argument.
                    items(
                        count = post.media.size,
                        key = { index -> mediaKey(index) ?: index },
                        contentType = PlacePostCardContentType(post.media),
                    ) { index -> mediaItem(this, index) }
                }
            }
            Spacer(Modifier.height(10.dp))
            // The reaction row is always drawn, so zero reactions show as 0.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Filled.ThumbUp,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = BestiSwiftPink,
                )
                Spacer(Modifier.width(6.dp))
                Text(text = post.reactionsCount.toString(), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Shown in the posts list when the place has no posts yet. */
@Composable
internal fun PostsEmptyState() {
    // The 32 dp padding on every side gives the centred message room when it is the only item in
    // the list.
    Box(
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.view_place_posts_empty),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}
