/*
 * Renders chat places as a vertical stack of rounded, tappable rows, each with a cropped thumbnail
 * and a text column. All rows are composed eagerly with forEach, not lazily. Image URLs go through
 * normalizePlaceChatImageUrl before Coil loads them.
 */
package me.besti.bestiapp.ui.places.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import me.besti.bestiapp.data.remote.PlacesChatPlaceDto

/** One tappable card per chat place: image, name, and address or city. */
@Composable
fun PlacesChatPlaceCards(
    places: List<PlacesChatPlaceDto>,
    onPlaceClick: (PlacesChatPlaceDto) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Clip comes before background and clickable, so the fill and the ripple both follow the
        // 12 dp corners. Padding comes last, so it stays inside the tappable area.
        places.forEach { place ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFFF2F2F7))
                    .clickable { onPlaceClick(place) }
                    .padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The surfaceVariant background shows behind the 56 dp square while the image
                // loads, or if it never does.
                AsyncImage(
                    model = normalizePlaceChatImageUrl(place.imageUrl),
                    contentDescription = place.name,
                    modifier = Modifier
                        .size(56.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentScale = ContentScale.Crop,
                )
                // Weight 1 gives the text the width left after the image and the 12 dp gap, so a
                // long name ellipsizes instead of pushing the row wider.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = place.name,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A blank address falls through to the city: address " " with city "Paris"
                    // shows Paris.
                    val subtitle = place.readableAddress?.takeIf { it.isNotBlank() } ?: place.city
                    // When the city is also null or blank, the subtitle is left out and the name
                    // stands alone.
                    if (!subtitle.isNullOrBlank()) {
                        Text(
                            text = subtitle,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}
