/*
 * Describes one media attachment by URL and MIME type, with an optional thumbnail.
 */
package me.besti.bestiapp.core.model

data class PostMedia(
    val url: String,
    val mimeType: String,
    val thumbnailUrl: String? = null
)
