package me.besti.bestiapp.ui.wizard

/** Limits for publishing posts (photos and short video). */
object PostMediaLimits {
    const val MAX_ITEMS: Int = 4
    const val MAX_IMAGE_SIDE: Int = 1200
    const val IMAGE_JPEG_QUALITY: Int = 78
    const val MAX_VIDEO_DURATION_MS: Long = 45_000L
    /**
     * 12 × 1024 × 1024 = 12,582,912 bytes.
     */
    const val MAX_VIDEO_BYTES: Long = 12L * 1024 * 1024
}
