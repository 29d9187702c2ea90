/*
 * Creates a merchant listing in Supabase by inserting a `merchants` row, replacing its tag rows,
 * uploading photo or video bytes to the media bucket and then recording `merchant_images` rows
 * that point at those files. `createMerchantWithGallery` runs the steps in that order: insert,
 * upload, finalize. The public steps can also be called one at a time, for example uploading one
 * slot and then placing it with `insertGalleryImage`. The public `GalleryUploadResult` and the
 * private `UploadedRow` hold the same four fields and are converted into each other at the public
 * boundary.
 */
package me.besti.bestiapp.data.places

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.storage.storage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import me.besti.bestiapp.core.config.AppConfig
import java.util.UUID

/**
 * Maps to `public.merchants` + `merchant_images` + `merchant_tags`.
 *
 * **Location:** `merchants.location` is sent as a PostGIS EWKT string on insert.
 *
 * **Tags:** Existing `merchant_tags` rows for the merchant are always deleted first; the cleaned
 * [NewMerchantDraft.tags] are then inserted. If no tags remain, no rows are added (no failure).
 */
class AddPlaceRepository(
    private val supabase: SupabaseClient,
) {
    /**
     * Values arrive raw; `insertMerchant` trims each text field before sending it.
     */
    data class NewMerchantDraft(
        val name: String,
        /** Empty string allowed. */
        val description: String,
        val tags: List<String>,
        val street: String,
        val zip: String,
        val city: String,
        val countryCode: String,
        val latitude: Double,
        val longitude: Double,
        /** Supabase auth user id; blank values are sent as null. */
        val authorSupabaseUserId: String?,
    )

    /**
     * Inserts the merchant row and its tags, returning the merchant id.
     */
    suspend fun insertMerchant(draft: NewMerchantDraft, merchantId: String? = null): String {
        /**
         * A caller-supplied id is used as given, otherwise a random UUID; the same id keys the
         * merchant row, its tags and the storage paths of its media.
         */
        val id = merchantId ?: UUID.randomUUID().toString()
        /**
         * Parts are joined in the order street, city, zip, country with blanks dropped, e.g. "Main
         * St", " ", "10115", "DE" gives "Main St, 10115, DE".
         */
        val addressLine = listOf(draft.street, draft.city, draft.zip, draft.countryCode)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(", ")
        /**
         * A whitespace-only id becomes null, so `author_user_id` is sent as null.
         */
        val authorForInsert = draft.authorSupabaseUserId?.trim()?.takeIf { it.isNotEmpty() }
        /**
         * `nameAscii` receives the same trimmed name; no transliteration happens here.
         */
        val row = MerchantInsert(
            id = id,
            name = draft.name.trim(),
            description = draft.description.trim(),
            location = postGisPointLiteral(draft.longitude, draft.latitude),
            city = draft.city.trim(),
            zip = draft.zip.trim(),
            country = draft.countryCode.trim(),
            street = draft.street.trim(),
            readableAddress = addressLine,
            nameAscii = draft.name.trim(),
            authorUserId = authorForInsert,
        )
        /**
         * The merchant row is written before the tags, so a failure while replacing tags leaves
         * this row in place.
         */
        supabase.from("merchants").insert(listOf(row))

        replaceMerchantTags(merchantId = id, tags = draft.tags)
        return id
    }

    /**
     * Slots upload one after another, and results keep slot order, which `finalizeGallery` turns
     * into `sort_order` 0..n-1; an exception stops the remaining uploads, and files already
     * uploaded stay in the bucket.
     */
    suspend fun uploadGallerySlots(merchantId: String, gallery: List<GalleryUploadSlot>): List<GalleryUploadResult> =
        gallery.map { slot ->
            uploadSingleGallerySlot(merchantId, slot)
        }

    suspend fun finalizeGallery(merchantId: String, uploaded: List<GalleryUploadResult>) {
        // An empty gallery skips the database call entirely.
        if (uploaded.isEmpty()) return
        insertMerchantImages(merchantId, uploaded.map { it.toUploadedRow() })
    }

    /**
     * `runCatching` turns an exception from any step into `Result.failure`, including coroutine
     * cancellation, because it catches every `Throwable`.
     */
    suspend fun createMerchantWithGallery(
        draft: NewMerchantDraft,
        gallery: List<GalleryUploadSlot>,
    ): Result<String> = runCatching {
        val merchantId = insertMerchant(draft)
        val uploaded = uploadGallerySlots(merchantId, gallery)
        finalizeGallery(merchantId, uploaded)
        merchantId
    }

    private suspend fun uploadPhoto(placeId: String, jpeg: ByteArray): UploadedRow {
        val bucket = AppConfig.merchantMediaBucket
        val fileId = UUID.randomUUID().toString()
        // A fresh UUID per file keeps paths unique, so `upsert = false` should not hit an existing
        // object.
        val path = "places/$placeId/media/$fileId.jpg"
        val api = supabase.storage.from(bucket)
        api.upload(path, jpeg) {
            upsert = false
        }
        // A photo is its own thumbnail, so both URLs are the same.
        val url = api.publicUrl(path)
        return UploadedRow(
            url = url,
            storageRef = "$bucket/$path",
            mimeType = "image/jpeg",
            thumbnailUrl = url,
        )
    }

    private suspend fun uploadVideo(
        placeId: String,
        mp4: ByteArray,
        thumbJpeg: ByteArray,
    ): UploadedRow {
        val bucket = AppConfig.merchantMediaBucket
        val fileId = UUID.randomUUID().toString()
        // The video and its thumbnail share one `fileId` and differ only by extension.
        val videoPath = "places/$placeId/media/$fileId.mp4"
        val thumbPath = "places/$placeId/media/$fileId.jpg"
        val api = supabase.storage.from(bucket)
        api.upload(videoPath, mp4) { upsert = false }
        // The video uploads first; if the thumbnail upload throws, the video file remains stored
        // without a row.
        api.upload(thumbPath, thumbJpeg) { upsert = false }
        val videoUrl = api.publicUrl(videoPath)
        val thumbUrl = api.publicUrl(thumbPath)
        return UploadedRow(
            url = videoUrl,
            storageRef = "$bucket/$videoPath",
            mimeType = "video/mp4",
            thumbnailUrl = thumbUrl,
        )
    }

    private suspend fun replaceMerchantTags(merchantId: String, tags: List<String>) {
        // Example: [" #Coffee", "coffee", "#", "Tea"] becomes ["Coffee", "Tea"], where the first
        // spelling of a case-insensitive duplicate wins and "#" is dropped because nothing is left
        // after the prefix is removed.
        val cleaned = tags
            .map { it.trim().removePrefix("#") }
            .filter { it.isNotEmpty() }
            .distinctBy { it.lowercase() }

        // The delete runs even when no tags remain, so an empty list clears all existing tags.
        supabase.from("merchant_tags").delete { filter { eq("merchant_id", merchantId) } }
        if (cleaned.isEmpty()) return
        supabase.from("merchant_tags").insert(cleaned.map { MerchantTagInsert(merchantId, it) })
    }

    private suspend fun insertMerchantImages(
        merchantId: String,
        entries: List<UploadedRow>,
        startSortOrder: Int = 0,
    ) {
        // Positions start at `startSortOrder`, e.g. a start of 3 with two entries yields 3 and 4.
        val rows = entries.mapIndexed { index, entry ->
            MerchantImageInsert(
                merchant_id = merchantId,
                url = canonicalImageUrl(entry.url),
                storage_ref = entry.storageRef.takeIf { it.isNotBlank() },
                mime_type = entry.mimeType,
                sort_order = startSortOrder + index,
            )
        }
        if (rows.isNotEmpty()) supabase.from("merchant_images").insert(rows)
    }

    /** Protocol-relative URLs (`//host/...`) get an `https:` scheme. */
    private fun canonicalImageUrl(raw: String): String {
        val trimmed = raw.trim()
        return if (trimmed.startsWith("//")) "https:$trimmed" else trimmed
    }

    /** Inserts a single gallery asset at the given sort order. */
    suspend fun insertGalleryImage(merchantId: String, result: GalleryUploadResult, sortOrder: Int) {
        // The caller picks the position, and this method does not check it against existing rows.
        insertMerchantImages(merchantId, listOf(result.toUploadedRow()), startSortOrder = sortOrder)
    }

    /**
     * The `when` covers both subclasses of the sealed class, so adding a slot type forces a new
     * branch here.
     */
    suspend fun uploadSingleGallerySlot(merchantId: String, slot: GalleryUploadSlot): GalleryUploadResult =
        when (slot) {
            is GalleryUploadSlot.Photo -> uploadPhoto(merchantId, slot.jpeg)
            is GalleryUploadSlot.Video -> uploadVideo(merchantId, slot.mp4, slot.thumbJpeg)
        }.toResult()

    /** Photo or video payload ready to upload. */
    sealed class GalleryUploadSlot {
        // Data-class equality on `ByteArray` compares array references, not contents.
        data class Photo(val jpeg: ByteArray) : GalleryUploadSlot()

        data class Video(val mp4: ByteArray, val thumbJpeg: ByteArray) : GalleryUploadSlot()
    }

    data class GalleryUploadResult(
        val url: String,
        val storageRef: String,
        val mimeType: String,
        val thumbnailUrl: String?,
    )

    private data class UploadedRow(
        val url: String,
        val storageRef: String,
        val mimeType: String,
        val thumbnailUrl: String?,
    )

    /**
     * These two converters copy the four fields one for one in both directions.
     */
    private fun UploadedRow.toResult() = GalleryUploadResult(url, storageRef, mimeType, thumbnailUrl)

    private fun GalleryUploadResult.toUploadedRow() = UploadedRow(url, storageRef, mimeType, thumbnailUrl)

    /** `location` is an EWKT PostGIS point (SRID 4326), longitude then latitude. */
    @Serializable
    private data class MerchantInsert(
        val id: String,
        val name: String,
        val description: String,
        val location: String,
        val city: String,
        val zip: String,
        val country: String,
        val street: String,
        @SerialName("readable_address") val readableAddress: String,
        @SerialName("name_ascii") val nameAscii: String,
        @SerialName("author_user_id") val authorUserId: String? = null,
    )

    @Serializable
    private data class MerchantImageInsert(
        val merchant_id: String,
        val url: String,
        val storage_ref: String? = null,
        val mime_type: String,
        val sort_order: Int,
    )

    @Serializable
    private data class MerchantTagInsert(
        val merchant_id: String,
        val tag: String,
    )

    /**
     * Example: longitude 13.4 and latitude 52.5 give "SRID=4326;POINT(13.4 52.5)".
     */
    companion object {
        /**
         * WKT in EWKT form for PostGIS/PostGREST geometry columns. Coordinate order matters:
         * PostGIS uses `POINT(longitude latitude)` (x = longitude, y = latitude).
         */
        fun postGisPointLiteral(longitude: Double, latitude: Double): String =
            "SRID=4326;POINT($longitude $latitude)"
    }
}
