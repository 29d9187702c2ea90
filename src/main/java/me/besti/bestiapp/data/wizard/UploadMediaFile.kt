/*
 * Serializable record of one media file to upload: its file name, whether it is a video, and its
 * sort position.
 */
package me.besti.bestiapp.data.wizard

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UploadMediaFile(
    @SerialName("fileName")
    val fileName: String,
    @SerialName("isVideo")
    val isVideo: Boolean,
    @SerialName("sortOrder")
    val sortOrder: Int,
)
