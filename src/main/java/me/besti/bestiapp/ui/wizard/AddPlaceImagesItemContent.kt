/*
 * Renders one tile of the reorderable picked-media grid: a 105dp rounded thumbnail, a white play
 * icon centred over videos, a position badge in the top-left corner and a close button in the
 * top-right. The badge reads the item's position from the whole picked list, so the first item is
 * labelled as the cover and every later one by its one-based number. Tapping close asks the view
 * model to remove the item by its id.
 */
package me.besti.bestiapp.ui.wizard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.besti.bestiapp.R
import me.besti.bestiapp.ui.theme.BestiSwiftPink
import sh.calvin.reorderable.ReorderableCollectionItemScope

internal class AddPlaceImagesItemContent(
    private val item: PickedMediaItem,
    private val vm: AddPlaceViewModel,
    private val picked: List<PickedMediaItem>
) {
    @Composable
    operator fun invoke(
        scope: ReorderableCollectionItemScope,
        isDragging: Boolean
    ) {
        // Box children are drawn in declaration order, so the thumbnail sits underneath and the
        // play icon, badge and close button are layered on top of it.
        Box(contentAlignment = Alignment.TopStart) {
            PickedMediaGridThumbnail(
                item = item,
                modifier = Modifier
                    .size(105.dp)
                    .clip(RoundedCornerShape(10.dp))
            )
            if (item.isVideo) {
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(40.dp)
                )
            }
            Row(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // indexOf compares with equals, and the scan runs on each recomposition. For
                // example, the third item gives idx 2 and shows "3". An item missing from picked
                // gives -1, which shows "0" on the dark background.
                val idx = picked.indexOf(item)
                Text(
                    text = if (idx == 0) {
                        stringResource(R.string.add_place_cover_label)
                    } else {
                        (idx + 1).toString()
                    },
                    modifier = Modifier
                        .background(
                            if (idx == 0) BestiSwiftPink else Color.Black.copy(alpha = 0.55f),
                            RoundedCornerShape(50)
                        )
                        .padding(horizontal = 6.dp, vertical = 3.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // Keying remember on vm and item keeps the same click lambda across recompositions
            // until either of them changes.
            IconButton(
                onClick = remember(vm, item) {
                    { vm.removePickedMedia(item.id) }
                },
                modifier = Modifier.align(Alignment.TopEnd)
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = null,
                    tint = Color.White
                )
            }
        }
    }
}
