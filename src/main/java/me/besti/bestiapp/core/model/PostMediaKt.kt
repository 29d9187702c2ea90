@file:JvmName("PostMediaKt")

package me.besti.bestiapp.core.model

// Swaps a known video extension for ".jpg"; returns null when the URL has none.
fun derivePostVideoThumbnailUrl(videoUrl: String): String? {
    val trimmed = videoUrl.trim()
    if (trimmed.isEmpty()) return null

    // Only an extension right before a query or the end is replaced: "a.MP4?x=1" becomes
    // "a.jpg?x=1".
    val strippedExtension = trimmed.replace(
        Regex("""\.(mp4|mov|webm|m4v)(?=\?|$)""", RegexOption.IGNORE_CASE),
        ".jpg"
    )

    return strippedExtension.takeIf { it != trimmed }
}
