/*
 * Copies media the user picks into app-private files and turns images or video frames into scaled
 * JPEG bytes. importPickedUriToCache copies a Uri into the draft media directory, rejects images
 * that neither decoder can read, and writes a thumbnail for videos; it deletes the copy if any
 * step fails. Image encoding decodes with ImageDecoder and falls back to BitmapFactory with
 * power-of-two sampling, then shrinks the bitmap and compresses it to JPEG. Pending uploads get
 * their own subdirectory per upload id under filesDir, apart from the draft directory.
 */
package me.besti.bestiapp.ui.wizard

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.util.UUID

/**
 * Creates the directory on first use, so callers can write into it right away.
 */
fun draftMediaDir(context: Context): File {
    val dir = File(context.filesDir, "add_place_draft_media")
    if (!dir.exists()) dir.mkdirs()
    return dir
}

private fun pickedMediaDir(context: Context): File = draftMediaDir(context)

/**
 * Each upload id maps to its own subdirectory, which deletePendingUploadDir removes together with
 * everything in it.
 */
fun pendingUploadDir(context: Context, uploadId: String): File {
    val dir = File(context.filesDir, "pending_uploads/$uploadId")
    if (!dir.exists()) dir.mkdirs()
    return dir
}

fun deletePendingUploadDir(context: Context, uploadId: String) {
    File(context.filesDir, "pending_uploads/$uploadId").deleteRecursively()
}

/**
 * Returns null and leaves no file behind when copying fails, the image can't be decoded, or no
 * video thumbnail can be made. An unknown mime becomes an empty string, which is treated as an
 * image with a "jpg" extension and must then pass canDecodeImageFile.
 */
fun importPickedUriToCache(context: Context, source: Uri): PickedMediaItem? {
    val resolver = context.contentResolver
    val mime = resolver.getType(source) ?: ""
    val isVideo = isVideoMime(mime)
    val ext = extensionForMime(mime, isVideo)
    val id = UUID.randomUUID().toString()
    // A random UUID name means picking the same source twice never overwrites an earlier copy.
    val dest = File(pickedMediaDir(context), "$id.$ext")
    if (!copyUriToFile(context, source, dest)) {
        dest.delete()
        return null
    }
    if (!isVideo && !canDecodeImageFile(dest)) {
        dest.delete()
        return null
    }
    // The video thumbnail is required, so a video without a readable frame is discarded.
    val thumbUri = if (isVideo) {
        val video = Uri.fromFile(dest)
        writeVideoThumbnailFile(context, id, video) ?: run {
            dest.delete()
            return null
        }
    } else {
        null
    }
    return PickedMediaItem(
        id = id,
        uri = Uri.fromFile(dest),
        isVideo = isVideo,
        thumbnailUri = thumbUri,
    )
}

/**
 * The frame is scaled so its longer side is at most 480 px and saved as "<id>_thumb.jpg" next to
 * the media file.
 */
fun writeVideoThumbnailFile(context: Context, mediaId: String, videoUri: Uri): Uri? {
    val bytes = videoFirstFrameJpeg(context, videoUri, maxSide = 480, quality = 85) ?: return null
    val thumb = File(pickedMediaDir(context), "${mediaId}_thumb.jpg")
    thumb.writeBytes(bytes)
    return Uri.fromFile(thumb)
}

/**
 * Only file Uris map to real paths here, which is what importPickedUriToCache produces.
 */
fun deletePickedMediaFiles(item: PickedMediaItem) {
    item.uri.path?.let { File(it).delete() }
    item.thumbnailUri?.path?.let { File(it).delete() }
}

/**
 * Deletes only the direct entries of the draft directory; if listing fails, nothing happens.
 */
fun clearPickedMediaCache(context: Context) {
    pickedMediaDir(context).listFiles()?.forEach { it.delete() }
}

/**
 * Example: a 4000x3000 image with maxSide 1600 scales by 0.4 to 1600x1200 before compression.
 */
fun uriToJpegBytes(
    context: Context,
    uri: Uri,
    maxSide: Int = 1600,
    quality: Int = 82,
): ByteArray? {
    val decoded = decodeUriToBitmap(context, uri) ?: return null
    val scaled = scaleDownIfNeeded(decoded, maxSide)
    // When no scaling was needed, scaled is the same object as decoded, so it is recycled only
    // once, after compress.
    if (scaled != decoded) decoded.recycle()
    val out = ByteArrayOutputStream()
    val ok = scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
    scaled.recycle()
    if (!ok) return null
    return out.toByteArray()
}

/**
 * An empty result counts as a failure in every branch and yields null.
 */
fun readUriBytes(context: Context, uri: Uri): ByteArray? {
    if (uri.scheme == "file") {
        val path = uri.path ?: return null
        return runCatching { File(path).readBytes() }.getOrNull()?.takeIf { it.isNotEmpty() }
    }
    // Fall back to a raw file descriptor when the stream is unavailable or empty.
    return runCatching {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull()?.takeIf { it.isNotEmpty() }
        ?: runCatching {
            context.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                FileInputStream(pfd.fileDescriptor).use { it.readBytes() }
            }
        }.getOrNull()?.takeIf { it.isNotEmpty() }
}

/**
 * Any failure, including setDataSource, yields null, and the finally block still releases the
 * retriever on the early return.
 */
fun videoFirstFrameJpeg(
    context: Context,
    uri: Uri,
    maxSide: Int = 720,
    quality: Int = 82,
): ByteArray? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(context, uri)
        val frame = retriever.frameAtTime ?: return null
        val scaled = scaleDownIfNeeded(frame, maxSide)
        if (scaled != frame) frame.recycle()
        val out = ByteArrayOutputStream()
        val ok = scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
        scaled.recycle()
        if (!ok) null else out.toByteArray()
    } catch (_: Throwable) {
        null
    } finally {
        runCatching { retriever.release() }
    }
}

/**
 * Works like videoFirstFrameJpeg but reads from a trimmed URL with no request headers, and uses
 * smaller default size and quality.
 */
fun videoFirstFrameJpegFromUrl(url: String, maxSide: Int = 480, quality: Int = 78): ByteArray? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(url.trim(), emptyMap())
        val frame = retriever.frameAtTime ?: return null
        val scaled = scaleDownIfNeeded(frame, maxSide)
        if (scaled != frame) frame.recycle()
        val out = ByteArrayOutputStream()
        val ok = scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
        scaled.recycle()
        if (!ok) null else out.toByteArray()
    } catch (_: Throwable) {
        null
    } finally {
        runCatching { retriever.release() }
    }
}

/**
 * Example: "video/mp4" gives true, while null or "image/png" gives false.
 */
fun isVideoMime(mime: String?): Boolean = mime != null && mime.startsWith("video/")

/**
 * Matches by substring, so "image/heif" maps to "heic". Unrecognised types fall back to "mp4" for
 * video and "jpg" for images.
 */
private fun extensionForMime(mime: String, isVideo: Boolean): String {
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

/**
 * Tries a stream first and falls back to a file descriptor only when openInputStream returns null.
 * Any exception gives false, and success requires a non-empty destination file.
 */
private fun copyUriToFile(context: Context, source: Uri, dest: File): Boolean {
    return runCatching {
        context.contentResolver.openInputStream(source)?.use { input ->
            dest.outputStream().use { input.copyTo(it) }
            // Leaving the lambda here means an opened stream that copies nothing returns false
            // without trying the descriptor.
            return@runCatching dest.exists() && dest.length() > 0
        }
        context.contentResolver.openFileDescriptor(source, "r")?.use { pfd ->
            FileInputStream(pfd.fileDescriptor).use { input ->
                dest.outputStream().use { input.copyTo(it) }
            }
            return@runCatching dest.exists() && dest.length() > 0
        }
        false
    }.getOrElse { false }
}

/**
 * A software, mutable bitmap keeps the pixels in ordinary memory for scaling and compression. A
 * thrown error or a null result falls through to the BitmapFactory path.
 */
private fun decodeUriToBitmap(context: Context, uri: Uri): Bitmap? {
    return runCatching {
        when (uri.scheme) {
            "file" -> {
                val path = uri.path ?: return@runCatching null
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(File(path))) { decoder, _, _ ->
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    decoder.isMutableRequired = true
                }
            }
            else -> {
                val source = ImageDecoder.createSource(context.contentResolver, uri)
                ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    decoder.isMutableRequired = true
                }
            }
        }
    }.getOrNull() ?: decodeUriToBitmapLegacy(context, uri)
}

private fun decodeUriToBitmapLegacy(context: Context, uri: Uri): Bitmap? {
    val resolver = context.contentResolver
    if (uri.scheme == "file") {
        val path = uri.path ?: return null
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, opts)
        // Halve the sample size until both sides fit within 3200 px.
        var sampleSize = 1
        // Example: 7000x5000 gives 3500 at size 2, still over 3200, then 1750x1250 at size 4. When
        // the bounds read fails, the width is negative and the size stays 1.
        while (opts.outWidth / sampleSize > 3200 || opts.outHeight / sampleSize > 3200) {
            sampleSize *= 2
        }
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply {
            inSampleSize = sampleSize
        })
    }
    // The stream is opened twice because the bounds pass consumes the first one.
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    val boundsStream = resolver.openInputStream(uri) ?: return null
    boundsStream.use { BitmapFactory.decodeStream(it, null, opts) }
    var sampleSize = 1
    while (opts.outWidth / sampleSize > 3200 || opts.outHeight / sampleSize > 3200) {
        sampleSize *= 2
    }
    val loadOpts = BitmapFactory.Options().apply { inSampleSize = sampleSize }
    return resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, loadOpts) }
}

/**
 * ImageDecoder is tried first. If it throws, the file counts as valid only when BitmapFactory
 * reports positive dimensions from the header.
 */
private fun canDecodeImageFile(file: File): Boolean {
    val result = runCatching {
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(file)) { decoder, _, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        true
    }
    if (result.isSuccess) return true
    val path = file.path
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, opts)
    if (opts.outWidth <= 0 || opts.outHeight <= 0) return false
    val verify = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, verify)
    return verify.outWidth > 0 && verify.outHeight > 0
}

/**
 * Returns src itself when it already fits, which callers detect by reference. Example: 4000x3000
 * with maxSide 480 scales by 0.12 to 480x360, and coerceAtLeast keeps a 10000x10 image from
 * reaching height 0.
 */
private fun scaleDownIfNeeded(src: Bitmap, maxSide: Int): Bitmap {
    val w = src.width
    val h = src.height
    val longSide = maxOf(w, h)
    if (longSide <= maxSide) return src
    val scale = maxSide.toFloat() / longSide
    val scaledWidth = (w * scale).toInt().coerceAtLeast(1)
    val scaledHeight = (h * scale).toInt().coerceAtLeast(1)
    return Bitmap.createScaledBitmap(src, scaledWidth, scaledHeight, true)
}
