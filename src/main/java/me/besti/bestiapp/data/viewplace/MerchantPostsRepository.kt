/*
 * Writes and reads merchant posts and their media through Supabase Postgrest tables and one
 * Storage bucket. createPost inserts the post row first and then uploads each media slot in list
 * order, so every media row is added after its post exists and takes its list index as sort_order.
 * On the read side, fetchPosts pages through visible posts newest first, and
 * fetchAllPostMediaForPlace gathers media across posts. Both send nested media rows through
 * mapPostMediaRows, which sorts them by sort_order and drops rows with no URL. All network work
 * runs on Dispatchers.IO.
 */
package me.besti.bestiapp.data.viewplace

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.storage.storage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import me.besti.bestiapp.core.config.AppConfig
import me.besti.bestiapp.core.model.AppUser
import me.besti.bestiapp.core.model.PlacePost
import me.besti.bestiapp.core.model.PostMedia
import me.besti.bestiapp.core.model.derivePostVideoThumbnailUrl
import java.time.Instant
import java.util.UUID

class MerchantPostsRepository(
    internal val supabase: SupabaseClient,
) {

    /**
     * Throws IllegalArgumentException for an empty post and IllegalStateException without a user
     * id; errors from the insert or from uploads are not caught here.
     */
    suspend fun createPost(
        merchantId: String,
        content: String,
        media: List<PostMediaUploadSlot>,
        user: AppUser,
        placeName: String,
        placeImageUrl: String?,
    ): PlacePost = withContext(Dispatchers.IO) {
        val trimmedContent = content.trim()
        // Whitespace-only text counts as empty, so a post needs real text or at least one media
        // slot.
        if (trimmedContent.isEmpty() && media.isEmpty()) {
            throw IllegalArgumentException("Post cannot be empty")
        }

        // A missing or blank id fails before anything is written.
        val userId = user.supabaseUserId?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: throw IllegalStateException("Missing Supabase user id")

        // Each value is trimmed before the check; e.g. name "  " with email "a@b" gives "a@b", and
        // both blank gives the fixed label.
        val authorName = user.name.trim().ifEmpty { user.email.trim() }.ifEmpty { "besti user" }
        // The id is made on the client so storage paths and media rows can use it without reading
        // the post back.
        val postId = UUID.randomUUID().toString()
        // The same ISO-8601 instant goes into the row and into the returned PlacePost.
        val nowIso = Instant.now().toString()
        val insertRow = MerchantPostInsert(
            id = postId,
            merchantId = merchantId,
            content = trimmedContent,
            authorNameSnapshot = authorName,
            authorImgUrlSnapshot = user.profilePicUrl?.trim()?.takeIf { it.isNotEmpty() },
            authorUserId = userId,
            merchantNameSnapshot = placeName.trim(),
            merchantImgUrlSnapshot = placeImageUrl?.trim()?.takeIf { it.isNotEmpty() },
            postTimestamp = nowIso,
            reactionsCount = 0,
        )

        // Runs before any upload; if a later upload throws, the post row stays with only the media
        // finished so far.
        supabase.from("merchant_posts").insert(listOf(insertRow))

        // Uploads run one after another, and the index becomes sort_order, so the first slot gets
        // 0.
        val uploadedMedia =
            media.mapIndexed { index, slot -> uploadPostMedia(postId, slot, index) }
        // Built from local values rather than read back from the table.
        PlacePost(
            id = postId,
            content = trimmedContent,
            timestamp = nowIso,
            reactionsCount = 0,
            authorName = authorName,
            authorImageUrl = insertRow.authorImgUrlSnapshot,
            authorUserId = userId,
            media = uploadedMedia.map { PostMedia(url = it.url, mimeType = it.mimeType, thumbnailUrl = it.thumbnailUrl) },
        )
    }

    /**
     * Holds only the nested media list of one post row.
     */
    @Serializable
    private data class MerchantPostMediaBatchRow(
        val merchant_post_media: List<MerchantPostMediaRow>? = null,
    )

    /**
     * Collects the media of up to 500 newest visible posts, returned oldest post first and, within
     * each post, by sort_order.
     */
    suspend fun fetchAllPostMediaForPlace(merchantId: String): List<PostMedia> = withContext(Dispatchers.IO) {
        val trimmedId = merchantId.trim()
        /**
         * A blank id returns an empty list without querying.
         */
        if (trimmedId.isEmpty()) return@withContext emptyList()
        supabase.from("merchant_posts")
            .select(
                columns = Columns.raw("post_timestamp, merchant_post_media(url, mime_type, sort_order)"),
            ) {
                filter { eq("merchant_id", trimmedId); eq("hidden", false) }
                // Descending order with the limit keeps the newest 500 posts; they are turned back
                // to oldest first below. Media of older posts past that count is left out.
                order(column = "post_timestamp", order = Order.DESCENDING)
                limit(count = 500)
            }
            .decodeList<MerchantPostMediaBatchRow>()
            .asReversed()
            .flatMap { row -> mapPostMediaRows(row.merchant_post_media) }
    }

    suspend fun fetchPosts(merchantId: String, limit: Int, offset: Int): List<PlacePost> {
        return withContext(Dispatchers.IO) {
            val rows = supabase.from("merchant_posts")
                .select(Columns.raw("*, merchant_post_media(url,mime_type,sort_order)")) {
                    filter {
                        eq("merchant_id", merchantId)
                        eq("hidden", false)
                    }
                    order("post_timestamp", Order.DESCENDING)
                    // The range is inclusive at both ends; e.g. offset 20 and limit 10 request
                    // rows 20 through 29. Unlike fetchAllPostMediaForPlace, merchantId is used
                    // untrimmed.
                    range(offset.toLong(), (offset + limit - 1).toLong())
                }
                .decodeList<MerchantPostRow>()
            rows.map { it.toDomain() }
        }
    }

    /**
     * Each slot becomes exactly one merchant_post_media row; its bytes are uploaded as given.
     */
    sealed class PostMediaUploadSlot {
        data class Photo(val jpeg: ByteArray) : PostMediaUploadSlot()

        /** MP4 video bytes plus a JPEG poster image. */
        data class Video(
            val mp4: ByteArray,
            val thumbJpeg: ByteArray,
        ) : PostMediaUploadSlot()
    }

    /**
     * Uploads the slot's files, records one media row with the given sort order, and returns the
     * URLs createPost puts into PlacePost.
     */
    private suspend fun uploadPostMedia(postId: String, slot: PostMediaUploadSlot, sortOrder: Int): UploadedPostMedia =
        when (slot) {
            is PostMediaUploadSlot.Photo -> {
                val merchantMediaBucket = AppConfig.merchantMediaBucket
                // A random file name under the post's folder keeps each object path distinct.
                val imagePath = "posts/$postId/media/${UUID.randomUUID()}.jpg"
                val merchantMediaBucketApi = supabase.storage.from(merchantMediaBucket)
                // With upsert off, an existing object at this path makes the upload fail instead
                // of being replaced.
                merchantMediaBucketApi.upload(imagePath, slot.jpeg) {
                    upsert = false
                }
                // The public URL is derived from the path, and canonicalUrl makes sure it has a
                // scheme.
                val imageUrl = canonicalUrl(merchantMediaBucketApi.publicUrl(imagePath))
                insertMerchantPostMedia(
                    postId = postId,
                    sortOrder = sortOrder,
                    url = imageUrl,
                    storageRef = "$merchantMediaBucket/$imagePath",
                    mimeType = "image/jpeg",
                )
                // A photo is its own thumbnail.
                UploadedPostMedia(imageUrl, "image/jpeg", thumbnailUrl = imageUrl)
            }

            is PostMediaUploadSlot.Video -> {
                val merchantMediaBucket = AppConfig.merchantMediaBucket
                // Video and poster share one stem, so their paths differ only in the .mp4 or .jpg
                // extension.
                val fileStem = UUID.randomUUID().toString()
                val videoPath = "posts/$postId/media/$fileStem.mp4"
                val thumbPath = "posts/$postId/media/$fileStem.jpg"
                val merchantMediaBucketApi = supabase.storage.from(merchantMediaBucket)
                merchantMediaBucketApi.upload(videoPath, slot.mp4) {
                    upsert = false
                }
                // The poster gets no media row of its own; only the video URL is stored in the
                // table.
                merchantMediaBucketApi.upload(thumbPath, slot.thumbJpeg) {
                    upsert = false
                }
                val videoUrl = canonicalUrl(merchantMediaBucketApi.publicUrl(videoPath))
                val thumbUrl = canonicalUrl(merchantMediaBucketApi.publicUrl(thumbPath))
                // storageRef is the bucket name joined to the object path with a slash.
                insertMerchantPostMedia(
                    postId = postId,
                    sortOrder = sortOrder,
                    url = videoUrl,
                    storageRef = "$merchantMediaBucket/$videoPath",
                    mimeType = "video/mp4",
                )
                // Here the thumbnail is the uploaded poster URL, while rows read back later get
                // theirs from derivePostVideoThumbnailUrl.
                UploadedPostMedia(videoUrl, "video/mp4", thumbnailUrl = thumbUrl)
            }
        }

    private suspend fun insertMerchantPostMedia(
        postId: String,
        sortOrder: Int,
        url: String,
        storageRef: String,
        mimeType: String,
    ) {
        // Inserts a single row, right after that item's files have been uploaded.
        supabase.from("merchant_post_media").insert(
            listOf(
                MerchantPostMediaInsert(
                    postId = postId,
                    sortOrder = sortOrder,
                    url = url,
                    storageRef = storageRef,
                    mimeType = mimeType,
                ),
            ),
        )
    }

    /** Trims the URL and adds https: to protocol-relative `//host/...` URLs. */
    private fun canonicalUrl(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.startsWith("//")) return "https:$trimmed"
        return trimmed
    }

    /**
     * Carries the URLs of one upload back to createPost.
     */
    private data class UploadedPostMedia(
        val url: String,
        val mimeType: String,
        val thumbnailUrl: String? = null,
    )

    /**
     * The snapshot fields copy author and place details into the post row at posting time.
     */
    @Serializable
    private data class MerchantPostInsert(
        val id: String,
        @SerialName("merchant_id") val merchantId: String,
        val content: String,
        @SerialName("author_name_snapshot") val authorNameSnapshot: String,
        @SerialName("author_img_url_snapshot") val authorImgUrlSnapshot: String? = null,
        @SerialName("author_user_id") val authorUserId: String,
        @SerialName("merchant_name_snapshot") val merchantNameSnapshot: String,
        @SerialName("merchant_img_url_snapshot") val merchantImgUrlSnapshot: String? = null,
        @SerialName("post_timestamp") val postTimestamp: String,
        @SerialName("reactions_count") val reactionsCount: Int = 0,
    )

    @Serializable
    private data class MerchantPostMediaInsert(
        @SerialName("post_id") val postId: String,
        @SerialName("sort_order") val sortOrder: Int,
        val url: String,
        @SerialName("storage_ref") val storageRef: String,
        @SerialName("mime_type") val mimeType: String,
    )

    /**
     * Every field is nullable so partial nested rows still decode; mapPostMediaRows then drops or
     * defaults them.
     */
    @Serializable
    internal data class MerchantPostMediaRow(
        val url: String? = null,
        @SerialName("mime_type") val mime_type: String? = null,
        @SerialName("sort_order") val sort_order: Int? = null,
    )

    @Serializable
    internal data class MerchantPostRow(
        val id: String,
        val content: String? = null,
        @SerialName("post_timestamp") val post_timestamp: String? = null,
        @SerialName("reactions_count") val reactions_count: Int? = null,
        @SerialName("author_name_snapshot") val author_name_snapshot: String? = null,
        @SerialName("author_img_url_snapshot") val author_img_url_snapshot: String? = null,
        @SerialName("author_user_id") val author_user_id: String? = null,
        @SerialName("merchant_post_media") val merchant_post_media: List<MerchantPostMediaRow>? = null,
    ) {
        // A null content or timestamp becomes "", and null reactions become 0.
        fun toDomain(): PlacePost = PlacePost(
            id,
            content.orEmpty(),
            post_timestamp.orEmpty(),
            reactions_count ?: 0,
            author_name_snapshot,
            author_img_url_snapshot,
            author_user_id,
            mapPostMediaRows(merchant_post_media),
        )
    }
}

/**
 * sortedBy is stable, so rows with equal or missing sort_order keep the order the server returned;
 * rows whose URL is null or blank are dropped.
 */
private fun mapPostMediaRows(rows: List<MerchantPostsRepository.MerchantPostMediaRow>?): List<PostMedia> =
    rows
        .orEmpty()
        .sortedBy { it.sort_order ?: 0 }
        .mapNotNull { row ->
            val url = row.url?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            // A missing or blank MIME type is treated as a JPEG image.
            val mime = row.mime_type?.trim()?.takeIf { it.isNotEmpty() } ?: "image/jpeg"
            // The prefix check ignores case, so "VIDEO/mp4" also gets a derived thumbnail; other
            // media use their own URL.
            val thumb = if (mime.startsWith("video/", ignoreCase = true)) {
                derivePostVideoThumbnailUrl(url)
            } else {
                url
            }
            PostMedia(url, mime, thumb)
        }
