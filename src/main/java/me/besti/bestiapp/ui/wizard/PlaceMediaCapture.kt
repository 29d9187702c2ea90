/*
 * Builds content URIs for new camera photos or videos. Each gets a random UUID file name in the
 * draft media directory and is shared through the app's FileProvider.
 */
package me.besti.bestiapp.ui.wizard

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

fun newCameraPhotoUri(context: Context): Uri {
    val file = File(draftMediaDir(context), "camera_${UUID.randomUUID()}.jpg")
    return fileProviderUri(context, file)
}

fun newCameraVideoUri(context: Context): Uri {
    val file = File(draftMediaDir(context), "camera_${UUID.randomUUID()}.mp4")
    return fileProviderUri(context, file)
}

/**
 * The authority is the package name plus ".fileprovider", and getUriForFile throws if no provider
 * matches it.
 */
private fun fileProviderUri(context: Context, file: File): Uri =
    FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        file,
    )
