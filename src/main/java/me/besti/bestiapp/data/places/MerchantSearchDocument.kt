/*
 * Turns a merchant record from search results into the app's Place model. Several fields may
 * arrive under both snake_case and camelCase keys, so each spelling is kept as its own nullable
 * property and toPlace picks one. It also turns gallery entries into string maps and checks the
 * coordinate pair.
 */
package me.besti.bestiapp.data.places

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import me.besti.bestiapp.core.model.Place

@Serializable
data class MerchantSearchDocument(
    val id: String,
    @SerialName("author_id") val authorIdSnake: String? = null,
    val authorId: String? = null,
    val name: String = "",
    val description: String? = null,
    val city: String? = null,
    val state: String? = null,
    val country: String? = null,
    val zip: String? = null,
    val street: String? = null,
    val readable_address: String? = null,
    val readableAddress: String? = null,
    val location: List<Double>? = null,
    val tags: List<String>? = null,
    val image_gallery: List<ImageGalleryItem>? = null,
    val imageGallery: List<ImageGalleryItem>? = null,
) {
    fun toPlace(): Place {
        // A non-null camelCase value wins even when empty, so authorId "" with author_id "a1"
        // gives "".
        val author = authorId ?: authorIdSnake.orEmpty()
        // The order is reversed from the author: here the snake_case address takes priority.
        val address = readable_address ?: readableAddress.orEmpty()
        // Null only when both lists are missing, which ends up as an empty gallery.
        val gallery = image_gallery ?: imageGallery
        // Items without a usable URL are dropped; the thumbnail is only added when present.
        val gallerySanitized = gallery?.mapNotNull { item ->
            val url = item.url?.trim().orEmpty()
            if (url.isEmpty()) return@mapNotNull null
            buildMap<String, String> {
                put("url", url)
                put("ref", item.ref.orEmpty())
                put("type", item.type.orEmpty())
                val thumb = item.resolvedThumb?.trim().orEmpty()
                if (thumb.isNotEmpty()) put("thumbnailUrl", thumb)
            }
        }.orEmpty()
        // Falls back to (0, 0) when the location is missing or cannot be interpreted.
        val loc = location?.takeIf { it.size >= 2 }?.let { nums ->
            latLngFromTwoNumbers(nums[0], nums[1])?.let { (lat, lon) -> listOf(lat, lon) }
        } ?: listOf(0.0, 0.0)
        // Phone, website, timestamp and likes are absent from the document, so they get empty or
        // zero values.
        return Place(
            id = id,
            name = name,
            description = description.orEmpty(),
            readableAddress = address,
            phone = "",
            website = "",
            authorId = author,
            imageGallery = gallerySanitized,
            tags = tags.orEmpty(),
            location = loc,
            timestamp = "",
            likedBy = emptyList(),
            likesCount = 0,
        )
    }
}
