/*
 * Serializable record of one picked image or video, by id and file names.
 */
package me.besti.bestiapp.data.wizard

import kotlinx.serialization.Serializable

/**
 * A missing thumbnailFileName decodes as null.
 */
@Serializable
data class PersistedPickedMedia(
    val id: String,
    val fileName: String,
    val isVideo: Boolean,
    val thumbnailFileName: String? = null,
)
