/*
 * Gallery entries are plain string maps with a "url", an optional "type" and a thumbnail under
 * "thumbnailUrl" or "thumbnail_url". The helpers decide whether an entry is a video, whether it
 * has enough URLs to show, and which URL to use for a preview or a full page. Post media are
 * turned into the same map shape, and the merge function joins place entries and post entries into
 * one list without repeats.
 */
package me.besti.bestiapp.ui.gallery

import me.besti.bestiapp.core.model.PostMedia
import me.besti.bestiapp.core.model.derivePostVideoThumbnailUrl

internal fun isGalleryVideo(item: Map<String, String>): Boolean =
    item["type"]?.contains("video", ignoreCase = true) == true ||
        galleryMediaUrl(item)?.lowercase()?.let { lower ->
            lower.endsWith(".mp4") ||
                lower.endsWith(".mov") ||
                lower.endsWith(".m4v") ||
                lower.endsWith(".webm") ||
                lower.endsWith(".mkv") ||
                lower.contains(".m3u8")
        } == true

internal fun galleryMediaUrl(item: Map<String, String>): String? =
    item["url"]?.trim()?.takeIf { it.isNotEmpty() }

/**
 * The camelCase key wins; the snake_case key is read only when the camelCase one is missing or
 * blank.
 */
internal fun galleryThumbnailUrl(item: Map<String, String>): String? =
    item["thumbnailUrl"]?.trim()?.takeIf { it.isNotEmpty() }
        ?: item["thumbnail_url"]?.trim()?.takeIf { it.isNotEmpty() }

internal fun isDisplayableGalleryItem(item: Map<String, String>): Boolean {
    // A video needs its own URL to play, so a thumbnail alone does not make it displayable.
    if (isGalleryVideo(item)) return galleryMediaUrl(item) != null
    return galleryMediaUrl(item) != null || galleryThumbnailUrl(item) != null
}

internal fun galleryPreviewUrl(item: Map<String, String>): String? =
    if (isGalleryVideo(item)) {
        // Videos preview as their still thumbnail and fall back to the stream URL; images use the
        // reverse order.
        galleryThumbnailUrl(item) ?: galleryMediaUrl(item)
    } else {
        galleryMediaUrl(item) ?: galleryThumbnailUrl(item)
    }

internal fun galleryImagePageUrl(item: Map<String, String>): String? =
    galleryMediaUrl(item) ?: galleryThumbnailUrl(item)

internal fun postMediaPreviewUrl(media: PostMedia): String? {
    if (!media.mimeType.startsWith("video/", ignoreCase = true)) {
        return media.url.trim().takeIf { it.isNotEmpty() }
    }
    // The fallback chain is the explicit thumbnail, then one derived from the video URL, then the
    // trimmed video URL itself.
    return media.thumbnailUrl?.trim()?.takeIf { it.isNotEmpty() }
        ?: derivePostVideoThumbnailUrl(media.url)
        ?: media.url.trim().takeIf { it.isNotEmpty() }
}

internal fun postMediaToGalleryItem(media: PostMedia): Map<String, String> = buildMap {
    put("url", media.url)
    put("type", if (media.mimeType.startsWith("video/", ignoreCase = true)) "video" else "image")
    // Only videos get a "thumbnailUrl" key, so image items carry just "url" and "type".
    postMediaPreviewUrl(media)?.takeIf { media.mimeType.startsWith("video/", ignoreCase = true) }
        ?.let { put("thumbnailUrl", it) }
}

internal fun postMediaToGalleryItems(media: List<PostMedia>): List<Map<String, String>> =
    media
        .map(::postMediaToGalleryItem)
        .filter(::isDisplayableGalleryItem)

internal fun mergePlaceAndPostGallery(
    placeGallery: List<Map<String, String>>,
    postMedia: List<PostMedia>,
): List<Map<String, String>> {
    val seen = LinkedHashSet<String>()
    val merged = ArrayList<Map<String, String>>()
    // Adds items in order, skipping any whose media URL, or thumbnail URL when it has none
    // (case-insensitive), was already added.
    fun append(items: List<Map<String, String>>) {
        items.forEach { item ->
            if (!isDisplayableGalleryItem(item)) return@forEach
            val key = galleryImagePageUrl(item)?.lowercase() ?: return@forEach
            // `seen.add` returns false for a key already present, so the first item wins. Place
            // items are appended first and therefore beat post media. For example, "A.jpg" and
            // "a.jpg" give the same key, and only the first is kept.
            if (seen.add(key)) merged.add(item)
        }
    }
    append(placeGallery.filter(::isDisplayableGalleryItem))
    append(postMediaToGalleryItems(postMedia))
    return merged
}
