/*
 * Renders one place as a tappable card with a cropped header image or a grey placeholder, the
 * name, and a two-line summary. PlaceRow works out from place.likedBy whether the current user has
 * liked the place. After a tap on the heart it keeps a local override and reports the new value
 * through onFavoriteToggle. LikePill only draws the heart and reports clicks. The override is
 * cleared whenever likedBy or the id changes, so the list from the place takes over again once the
 * caller supplies a new one.
 */
package me.besti.bestiapp.ui.places.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import me.besti.bestiapp.core.model.AppUser
import me.besti.bestiapp.core.model.Place
import me.besti.bestiapp.ui.theme.BestiSwiftPink

/**
 * Used by both the image box and the placeholder, so every card keeps the same height whether or
 * not it has an image.
 */
private val RestaurantCardImageHeight = 200.dp

/** Single restaurant row: image with optional like heart overlay, name, description or address. */
@Composable
fun PlaceRow(
    place: Place,
    user: AppUser?,
    onClick: () -> Unit,
    onFavoriteToggle: ((newFavorite: Boolean) -> Unit)? = null
) {
    // Only the first gallery entry is read. Its "url" value is preferred and "thumbnailUrl" is the
    // fallback. A missing or non-String value gives null, which selects the placeholder branch
    // below.
    val imageUrl = place.imageGallery.firstOrNull()?.get("url") as? String
        ?: place.imageGallery.firstOrNull()?.get("thumbnailUrl") as? String
    val likedByUser = remember(place.id, place.likedBy, user?.supabaseUserId, user?.userId) {
        // The Supabase id is used unless it is null or blank. For example, a supabaseUserId of ""
        // with a userId of "u1" checks likedBy for "u1". A user with no usable id never counts as
        // liking the place.
        val userId = user?.supabaseUserId?.takeIf { it.isNotBlank() } ?: user?.userId
        if (userId.isNullOrBlank()) false else place.likedBy.any { it == userId }
    }
    // Null means there is no local choice. Keying on place.id gives a fresh slot when this row is
    // reused for another place.
    val likeOverride = remember(place.id) { mutableStateOf<Boolean?>(null) }
    // The effect runs on first composition and again whenever likedBy or the id changes. Each run
    // sets the override to null, so a later likedBy list decides the shown state.
    LaunchedEffect(place.likedBy, place.id) { likeOverride.value = null }
    // If likedBy lacks the user and they tap the heart, the override becomes true, and the heart
    // shows filled before the caller's data catches up.
    val isLiked = likeOverride.value ?: likedByUser

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 0.dp
        )
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            // The heart is drawn only inside this branch, so a place without an image never shows
            // a like button.
            if (imageUrl != null) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(RestaurantCardImageHeight)
                        .clip(RoundedCornerShape(12.dp))
                ) {
                    SubcomposeAsyncImage(
                        model = imageUrl,
                        contentDescription = place.name,
                        modifier = Modifier.fillMaxSize(),
                        loading = {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(MaterialTheme.colorScheme.surfaceVariant)
                            )
                        },
                        error = {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(MaterialTheme.colorScheme.surfaceVariant)
                            )
                        },
                        contentScale = ContentScale.Crop
                    )
                    // A like button needs a signed-in user, a place id and a handler. If any of
                    // these is missing, the image shows no button.
                    if (user != null && place.id != null && onFavoriteToggle != null) {
                        LikePill(
                            isLiked = isLiked,
                            onClick = {
                                val newFav = !isLiked
                                likeOverride.value = newFav
                                onFavoriteToggle(newFav)
                            },
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(12.dp)
                        )
                    }
                }
            } else {
                // Takes the same size, shape and colour as the image's loading and error boxes, so
                // layout does not shift between these cases.
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(RestaurantCardImageHeight)
                        .clip(RoundedCornerShape(12.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = place.name,
                    color = Color.Black,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = place.description.ifBlank { place.readableAddress },
                    fontSize = 15.sp,
                    lineHeight = 20.sp,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }
    }
}

/**
 * LikePill is stateless: isLiked alone picks the filled or outlined icon, the pink or white tint,
 * and the spoken label. The translucent black circle keeps the icon visible on any photo.
 */
@Composable
private fun LikePill(isLiked: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.6f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = if (isLiked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
            contentDescription = if (isLiked) "Unlike" else "Like",
            modifier = Modifier
                .padding(12.dp)
                .size(20.dp),
            tint = if (isLiked) BestiSwiftPink else Color.White
        )
    }
}
