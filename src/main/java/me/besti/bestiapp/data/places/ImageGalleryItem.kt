/*
 * Deserializable gallery image entry; every field may be absent.
 */
package me.besti.bestiapp.data.places

import kotlinx.serialization.Serializable

@Serializable
data class ImageGalleryItem(
    val ref: String? = null,
    val type: String? = null,
    val url: String? = null,
    val thumbnail_url: String? = null,
    val thumbnailUrl: String? = null,
) {
    /**
     * camelCase thumbnail wins; snake_case is the fallback.
     */
    val resolvedThumb: String? get() = thumbnailUrl ?: thumbnail_url
}
