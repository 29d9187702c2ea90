/*
 * Shrinks a bitmap so neither side exceeds a limit, and separately encodes a bitmap as JPEG bytes
 * at a clamped quality.
 */
package me.besti.bestiapp.data.profile

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

object ProfileImageUtils {

    fun scaleToMaxDimension(bitmap: Bitmap, maxDim: Int = 1024): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        if (w <= 0 || h <= 0) return bitmap
        // The smaller ratio bounds both sides: a 2048x1024 bitmap with maxDim 1024 gives scale 0.5
        // and 1024x512, while a scale of 1 or more returns the original.
        val scale = minOf(maxDim / w.toFloat(), maxDim / h.toFloat())
        if (scale >= 1f) return bitmap
        val scaledWidth = (w * scale).roundToInt().coerceAtLeast(1)
        val scaledHeight = (h * scale).roundToInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
    }

    fun toJpeg(bitmap: Bitmap, quality: Int = 85): ByteArray =
        ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(50, 95), out)
            out.toByteArray()
        }
}
