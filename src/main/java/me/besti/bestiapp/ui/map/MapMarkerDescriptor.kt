/*
 * Builds the merchant map pin as a bitmap scaled from a dp height, with a small translucent oval
 * shadow under its bottom. It falls back to the stock rose marker if the drawable is missing or
 * the descriptor cannot be made. The composable wrapper caches the result per context and height,
 * so recomposition does not redraw it.
 */
package me.besti.bestiapp.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import me.besti.bestiapp.R

/**
 * Custom merchant pin (`bestimapmrk`), downscaled so the intrinsic bitmap size is not used as-is.
 */
fun merchantPinDescriptor(
    context: Context,
    heightDp: Float = MapPinStyle.EXPLORE_HEIGHT_DP,
): BitmapDescriptor {
    val drawable = ContextCompat.getDrawable(context, R.drawable.bestimapmrk)
        ?: return BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE)
    (drawable as? BitmapDrawable)?.setFilterBitmap(true)

    val density = context.resources.displayMetrics.density
    // The pixel height is clamped to 24..72, so 32 dp at density 3 gives 96, which is cut to 72.
    // The width keeps the drawable's aspect ratio and is at least 20 px.
    val targetH = (heightDp * density).toInt().coerceIn(24, 72)
    // Non-positive intrinsic sizes fall back to the target height, so the ratio below never
    // divides by zero.
    val intrinsicW = drawable.intrinsicWidth.takeIf { it > 0 } ?: targetH
    val intrinsicH = drawable.intrinsicHeight.takeIf { it > 0 } ?: targetH
    val targetW = (targetH.toFloat() * intrinsicW / intrinsicH).toInt().coerceAtLeast(20)

    val shadowPad = (3f * density).toInt()
    val shadowDrop = (2f * density).toInt()
    val bitmapW = targetW + shadowPad * 2
    val bitmapH = targetH + shadowDrop * 2

    val bitmap = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Shifting the alpha into the top byte with zero RGB makes the shadow translucent black.
        color = (MapPinStyle.SHADOW_ALPHA shl 24)
    }
    val cx = shadowPad + targetW / 2f
    // The oval is centered horizontally and sits one dp above the bottom edge of the drawn pin.
    val cy = shadowDrop + targetH - density
    val ovalW = targetW * 0.2f
    val ovalH = 1.5f * density
    canvas.drawOval(cx - ovalW, cy - ovalH, cx + ovalW, cy + ovalH, shadowPaint)

    drawable.setBounds(shadowPad, shadowDrop, shadowPad + targetW, shadowDrop + targetH)
    drawable.draw(canvas)
    return runCatching { BitmapDescriptorFactory.fromBitmap(bitmap) }.getOrElse {
        BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE)
    }
}

@Composable
fun rememberMerchantPinDescriptor(
    heightDp: Float = MapPinStyle.EXPLORE_HEIGHT_DP,
): BitmapDescriptor {
    val context = LocalContext.current
    return remember(context, heightDp) {
        merchantPinDescriptor(context, heightDp)
    }
}
