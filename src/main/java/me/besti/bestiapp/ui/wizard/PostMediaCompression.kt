/*
 * Imports shared media into an app-private draft folder and prepares photos and videos for upload.
 * Import copies the source URI into a file named by a random id and deletes that file whenever a
 * later check fails. A picked image must decode, and a picked video must yield a JPEG thumbnail.
 * Video preparation checks the duration and returns the original bytes when they fit the size cap;
 * otherwise it re-encodes to H.264 with Media3 Transformer on the main thread, whose listener is
 * bridged to a suspending call.
 */
package me.besti.bestiapp.ui.wizard

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Each call returns the same folder under filesDir and creates it when absent, so import,
 * thumbnail writing and clearing all use one location.
 */
fun sharePostDraftDir(context: Context): File =
    File(context.filesDir, "share_post_draft_media").apply { if (!exists()) mkdirs() }

fun importSharePostUriToCache(context: Context, source: Uri): PickedMediaItem? {
    // An unknown type becomes an empty string, which no pattern in sharePostExtensionForMime
    // matches, so the file gets the default extension, mp4 or jpg.
    val mime = context.contentResolver.getType(source).orEmpty()
    val isVideo = isVideoMime(mime)
    val ext = sharePostExtensionForMime(mime, isVideo)
    // The id names both the media file and its thumbnail, written as id_thumb.jpg, and becomes the
    // item's id.
    val id = UUID.randomUUID().toString()
    val dest = File(sharePostDraftDir(context), "$id.$ext")

    // Every rejection path deletes dest, so no partial copy is left in the draft folder.
    if (!copySharePostUriToFile(context, source, dest)) {
        dest.delete()
        return null
    }
    // Only images are checked by decoding; a video passes only if a thumbnail can be written for
    // it below.
    if (!isVideo && !canDecodeSharePostImageFile(dest)) {
        dest.delete()
        return null
    }

    // A video without a thumbnail is discarded, so a returned video item always carries a
    // thumbnail and an image item never does.
    val thumbnailUri = if (isVideo) {
        val thumb = writeSharePostVideoThumbnail(context, id, Uri.fromFile(dest))
        if (thumb == null) {
            dest.delete()
            return null
        }
        thumb
    } else {
        null
    }

    return PickedMediaItem(
        id = id,
        uri = Uri.fromFile(dest),
        isVideo = isVideo,
        thumbnailUri = thumbnailUri,
    )
}

fun deleteSharePostMediaFiles(item: PickedMediaItem) {
    // A URI with no path is skipped, and the results of the deletes are ignored.
    item.uri.path?.let { File(it).delete() }
    item.thumbnailUri?.path?.let { File(it).delete() }
}

fun clearSharePostDraftMedia(context: Context) {
    // listFiles gives null when the folder cannot be listed, and then nothing is deleted; only
    // direct children are removed.
    sharePostDraftDir(context).listFiles()?.forEach { it.delete() }
}

/**
 * Matching is by substring, so "video/quicktime" gives mov and "image/heif" gives heic.
 */
private fun sharePostExtensionForMime(mime: String, isVideo: Boolean): String {
    if (isVideo) {
        return when {
            mime.contains("quicktime") -> "mov"
            mime.contains("webm") -> "webm"
            else -> "mp4"
        }
    }
    return when {
        mime.contains("png") -> "png"
        mime.contains("webp") -> "webp"
        mime.contains("gif") -> "gif"
        mime.contains("heic") || mime.contains("heif") -> "heic"
        else -> "jpg"
    }
}

private fun writeSharePostVideoThumbnail(context: Context, mediaId: String, videoUri: Uri): Uri? {
    // When videoFirstFrameJpeg returns null, no thumbnail file is created.
    val bytes = videoFirstFrameJpeg(context, videoUri, 480, 78) ?: return null
    val dest = File(sharePostDraftDir(context), "${mediaId}_thumb.jpg")
    dest.writeBytes(bytes)
    return Uri.fromFile(dest)
}

private fun canDecodeSharePostImageFile(file: File): Boolean =
    runCatching {
        // A software allocator is requested; any throw here falls through to the BitmapFactory
        // bounds check below.
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(file)) { decoder, _, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        // The decoded bitmap is dropped, because only whether the decode succeeded matters.
        true
    }.getOrElse {
        // Bounds-only decode: success is signalled by the filled-in dimensions.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, options)
        options.outWidth > 0 && options.outHeight > 0
    }

@Throws(FileNotFoundException::class)
fun uriToJpegBytesForPost(context: Context, uri: Uri): ByteArray? =
    uriToJpegBytes(context, uri, PostMediaLimits.MAX_IMAGE_SIDE, PostMediaLimits.IMAGE_JPEG_QUALITY)

/**
 * Example: a 30 s, 20 MiB video exceeds 12 MiB and is compressed; a 50 s video exceeds 45,000 ms
 * and gives null whatever its size.
 */
suspend fun prepareVideoBytesForPost(context: Context, uri: Uri): ByteArray? =
    withContext(Dispatchers.IO) {
        val durationMs = videoDurationMs(context, uri)
        if (durationMs == null || durationMs > PostMediaLimits.MAX_VIDEO_DURATION_MS) {
            return@withContext null
        }

        // The whole source is read into memory to measure it, and at 12 MiB or less those same
        // bytes are returned unchanged.
        val sourceBytes = readUriBytes(context, uri) ?: return@withContext null
        if (sourceBytes.size <= PostMediaLimits.MAX_VIDEO_BYTES) {
            return@withContext sourceBytes
        }

        return@withContext compressPostVideo(context, uri)
    }

/**
 * A failure, a missing key or a non-numeric value all give null, and the retriever is released in
 * every case.
 */
fun videoDurationMs(context: Context, uri: Uri): Long? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(context, uri)
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
    } catch (_: Throwable) {
        null
    } finally {
        runCatching { retriever.release() }
    }
}

private suspend fun compressPostVideo(context: Context, uri: Uri): ByteArray? {
    // The random name keeps concurrent exports from writing to the same temp file.
    val outFile = File(context.cacheDir, "post_video_${UUID.randomUUID()}.mp4")
    return try {
        val editedMedia = EditedMediaItem.Builder(MediaItem.fromUri(uri)).build()
        // A Transformer runs on the looper of the thread that builds it, or the main one when that
        // thread has none, and must be started there; the IO thread has none.
        withContext(Dispatchers.Main) {
            val transformer = Transformer.Builder(context)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .build()

            runTransformer(transformer, editedMedia, outFile.absolutePath)
        }

        // An output that is missing, empty or still over 12 MiB after re-encoding is rejected, and
        // the temp file is deleted on every path.
        if (!outFile.exists() || outFile.length() == 0L || outFile.length() > PostMediaLimits.MAX_VIDEO_BYTES) {
            outFile.delete()
            null
        } else {
            val bytes = outFile.readBytes()
            outFile.delete()
            bytes
        }
    } catch (_: Throwable) {
        outFile.delete()
        null
    }
}

private suspend fun runTransformer(
    transformer: Transformer,
    item: EditedMediaItem,
    outputPath: String,
): Unit = suspendCancellableCoroutine { cont ->
    val listener = object : Transformer.Listener {
        override fun onCompleted(composition: Composition, exportResult: ExportResult) {
            // The isActive check prevents a resume after cancellation or a second resume.
            if (cont.isActive) cont.resume(Unit)
        }

        override fun onError(
            composition: Composition,
            exportResult: ExportResult,
            exportException: ExportException,
        ) {
            if (cont.isActive) cont.resumeWithException(exportException)
        }
    }
    transformer.addListener(listener)
    // On cancellation the listener is removed and the export stopped, so no late callback reaches
    // this continuation and no temp file is written after it was deleted.
    cont.invokeOnCancellation {
        transformer.removeListener(listener)
        transformer.cancel()
    }
    // The export starts only after the listener and the cancellation handler are registered, so no
    // callback can arrive before they exist.
    transformer.start(item, outputPath)
}

private fun copySharePostUriToFile(context: Context, source: Uri, dest: File): Boolean {
    // The outer function returns false only when neither open call gives a stream; an exception
    // while copying makes isSuccess false.
    val copied = runCatching {
        // Fall back to a file descriptor when the provider gives no input stream.
        context.contentResolver.openInputStream(source)?.use { input ->
            dest.outputStream().use { output -> input.copyTo(output) }
        } ?: context.contentResolver.openFileDescriptor(source, "r")?.use { pfd ->
            FileInputStream(pfd.fileDescriptor).use { input ->
                dest.outputStream().use { output -> input.copyTo(output) }
            }
        } ?: return false
    }.isSuccess
    // An empty copy counts as a failure even when no exception was thrown.
    return copied && dest.exists() && dest.length() > 0L
}
