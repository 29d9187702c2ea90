/*
 * Serializable record of one place upload, whose phase string is parsed into a PlaceUploadPhase
 * that drives progress and activity checks.
 */
package me.besti.bestiapp.data.wizard

import kotlinx.serialization.Serializable

@Serializable
data class PlaceUploadJob(
    val id: String,
    val placeName: String,
    val name: String,
    val description: String,
    val tags: List<String>,
    val street: String,
    val zip: String,
    val city: String,
    val countryCode: String,
    val latitude: Double,
    val longitude: Double,
    val authorUserId: String,
    val mediaFiles: List<UploadMediaFile>,
    val phase: String = "PENDING",
    val merchantId: String? = null,
    val uploadedMediaCount: Int = 0,
    val errorMessage: String? = null,
) {
    /**
     * Unknown phase strings fall back to PENDING instead of throwing.
     */
    fun phaseEnum(): PlaceUploadPhase =
        runCatching { PlaceUploadPhase.valueOf(phase) }.getOrDefault(PlaceUploadPhase.PENDING)

    fun progressFraction(): Float {
        // Example: three media files give total 4, and no media files give total 2.
        val total = mediaFiles.size.coerceAtLeast(1) + 1 // +1 for merchant creation
        val done = when (phaseEnum()) {
            PlaceUploadPhase.PENDING -> 0
            PlaceUploadPhase.CREATING_MERCHANT -> 0
            // Counts the finished merchant step plus uploaded files, e.g. two of three uploaded
            // gives 3/4 = 0.75.
            PlaceUploadPhase.UPLOADING_MEDIA -> uploadedMediaCount + 1
            PlaceUploadPhase.COMPLETED -> total
            PlaceUploadPhase.FAILED -> uploadedMediaCount + 1
        }
        // The clamp keeps the fraction within 0..1 if uploadedMediaCount exceeds the file count.
        return (done.toFloat() / total).coerceIn(0f, 1f)
    }

    /**
     * COMPLETED and FAILED jobs count as inactive.
     */
    val isActive: Boolean get() = phaseEnum() in setOf(
        PlaceUploadPhase.PENDING,
        PlaceUploadPhase.CREATING_MERCHANT,
        PlaceUploadPhase.UPLOADING_MEDIA,
    )
}
