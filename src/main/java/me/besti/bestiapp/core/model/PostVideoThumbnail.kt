/*
 * Maps a post video URL to a same-named .jpg URL by string rewriting alone; nothing checks that
 * the image exists.
 */
package me.besti.bestiapp.core.model

// Swaps a known video extension for ".jpg"; returns null when the URL has none.
fun derivePostVideoThumbnailUrl(videoUrl: String): String? {
    val trimmed = videoUrl.trim()
    if (trimmed.isEmpty()) return null

    // Only an extension right before a query or the end is replaced: "a.MP4?x=1" becomes
    // "a.jpg?x=1".
    val thumbnailUrl = trimmed.replace(
        Regex("""\.(mp4|mov|webm|m4v)(?=\?|$)""", RegexOption.IGNORE_CASE),
        ".jpg"
    )

    // Trimming alone never counts as a match.
    return thumbnailUrl.takeIf { it != trimmed }
}
