/*
 * Shows a user's picture loaded by Coil and clipped to a circle, or a pink person icon of the same
 * size when no usable URL is given.
 */
package me.besti.bestiapp.ui.common

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import me.besti.bestiapp.ui.theme.BestiSwiftPink

/** A user's round picture, or the person icon when there is none. */
@Composable
fun UserAvatar(url: String?, size: Dp) {
    // Null, empty and blank URLs, e.g. "  ", all fall back to the icon.
    val avatarUrl = url?.takeIf { it.isNotBlank() }
    if (avatarUrl != null) {
        // Crop fills the square before the circular clip, so non-square pictures are not
        // letterboxed.
        AsyncImage(
            model = avatarUrl,
            contentDescription = null,
            modifier = Modifier.size(size).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
    } else {
        Icon(
            imageVector = Icons.Outlined.Person,
            contentDescription = null,
            modifier = Modifier.size(size),
            tint = BestiSwiftPink,
        )
    }
}
