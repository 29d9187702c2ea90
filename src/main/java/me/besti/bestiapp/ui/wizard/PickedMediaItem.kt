/*
 * Pairs a picked media URI with a video flag, an optional thumbnail and a random default id.
 */
package me.besti.bestiapp.ui.wizard

import android.net.Uri
import java.util.UUID

data class PickedMediaItem(
    val id: String = UUID.randomUUID().toString(),
    val uri: Uri,
    val isVideo: Boolean,
    val thumbnailUri: Uri? = null,
)
