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
    private val supabase: SupabaseClient,
) {

    suspend fun fetchPosts(merchantId: String, limit: Int, offset: Int): List<PlacePost> {
        return withContext(Dispatchers.IO) {
            val rows = supabase.from("merchant_posts")
                .select(Columns.raw("*, merchant_post_media(url,mime_type,sort_order)")) {
                    filter {
                        eq("merchant_id", merchantId)
                        // Hidden posts are left out here and in fetchAllPostMediaForPlace, so a
                        // place's media never includes a hidden post's files.
                        eq("hidden", false)
                    }
                    order("post_timestamp", Order.DESCENDING)
                    // Range bounds are inclusive, so offset 20 with limit 10 asks for rows 20
                    // through 29.
                    range(offset.toLong(), (offset + limit - 1).toLong())
                }
                .decodeList<MerchantPostRow>()
            rows.map { it.toDomain() }
        }
    }

    suspend fun fetchAllPostMediaForPlace(merchantId: String): List<PostMedia> {
        return withContext(Dispatchers.IO) {
            val rows = supabase.from("merchant_posts")
                .select(Columns.raw("merchant_post_media(url,mime_type,sort_order)")) {
                    filter {
                        eq("merchant_id", merchantId)
                        eq("hidden", false)
                    }
                    order("post_timestamp", Order.DESCENDING)
                }
                .decodeList<MerchantPostMediaBatchRow>()
            // Media from every post is merged, then mapPostMediaRows orders it by sort_order. The
            // newest-post-first order survives only among items with equal sort_order, because
            // sortedBy is stable.
            rows
                .flatMap { it.merchant_post_media.orEmpty() }
                .let { mapPostMediaRows(it) }
        }
    }

    suspend fun createPost(
        merchantId: String,
        content: String,
        user: AppUser,
        placeName: String,
        placeImageUrl: String,
        media: List<PostMediaUploadSlot> = emptyList(),
    ): PlacePost = withContext(Dispatchers.IO) {
        // The id is generated here rather than by the database, and the author and place fields
        // are snapshots taken at posting time.
        val insertRow = MerchantPostInsert(
            id = UUID.randomUUID().toString(),
            merchantId = merchantId,
            content = content,
            authorNameSnapshot = user.name,
            authorImgUrlSnapshot = user.imgUrl,
            authorUserId = user.id,
            merchantNameSnapshot = placeName,
            merchantImgUrlSnapshot = placeImageUrl,
            postTimestamp = Instant.now().toString(),
        )

        // The post row is written before any upload because storage paths and media rows need its
        // id.
        val inserted = supabase.from("merchant_posts")
            .insert(insertRow) {
                select(Columns.raw("id, content, post_timestamp, reactions_count, author_name_snapshot, author_img_url_snapshot, author_user_id, merchant_post_media(url,mime_type,sort_order)"))
            }
            .decodeSingle<MerchantPostRow>()

        // Uploads run one at a time, and each slot's list index becomes its sort_order. If any
        // upload throws, createPost fails, but the post row and the media already stored remain.
        val uploadedMedia = media.mapIndexed { index, slot ->
            uploadPostMedia(inserted.id, slot, index)
        }

        // Media comes from the upload results instead of the inserted row, which had no media rows
        // yet when it was selected.
        inserted.toDomain().copy(
            media = uploadedMedia.map { PostMedia(it.url, it.mimeType, it.thumbnailUrl ?: it.url) },
        )
    }

    sealed class PostMediaUploadSlot {
        data class Photo(val jpeg: ByteArray) : PostMediaUploadSlot()

        /** MP4 video bytes plus a JPEG poster image. */
        data class Video(
            val mp4: ByteArray,
            val thumbJpeg: ByteArray,
        ) : PostMediaUploadSlot()
    }

    private suspend fun uploadPostMedia(postId: String, slot: PostMediaUploadSlot, sortOrder: Int): UploadedPostMedia =
        when (slot) {
            is PostMediaUploadSlot.Photo -> {
                val merchantMediaBucket = AppConfig.merchantMediaBucket
                val imagePath = "posts/$postId/media/${UUID.randomUUID()}.jpg"
                val merchantMediaBucketApi = supabase.storage.from(merchantMediaBucket)
                merchantMediaBucketApi.upload(imagePath, slot.jpeg) {
                    // Paths carry a fresh UUID, and with upsert off a path collision fails the
                    // upload instead of overwriting another file.
                    upsert = false
                }
                val imageUrl = canonicalUrl(merchantMediaBucketApi.publicUrl(imagePath))
                insertMerchantPostMedia(
                    postId = postId,
                    sortOrder = sortOrder,
                    url = imageUrl,
                    storageRef = "$merchantMediaBucket/$imagePath",
                    mimeType = "image/jpeg",
                )
                UploadedPostMedia(imageUrl, "image/jpeg", thumbnailUrl = imageUrl)
            }

            is PostMediaUploadSlot.Video -> {
                val merchantMediaBucket = AppConfig.merchantMediaBucket
                // One stem is shared so the video and its poster sit side by side as <stem>.mp4
                // and <stem>.jpg.
                val fileStem = UUID.randomUUID().toString()
                val videoPath = "posts/$postId/media/$fileStem.mp4"
                val thumbPath = "posts/$postId/media/$fileStem.jpg"
                val merchantMediaBucketApi = supabase.storage.from(merchantMediaBucket)
                merchantMediaBucketApi.upload(videoPath, slot.mp4) {
                    upsert = false
                }
                merchantMediaBucketApi.upload(thumbPath, slot.thumbJpeg) {
                    upsert = false
                }
                val videoUrl = canonicalUrl(merchantMediaBucketApi.publicUrl(videoPath))
                val thumbUrl = canonicalUrl(merchantMediaBucketApi.publicUrl(thumbPath))
                // Only the video gets a media row. Readers rebuild the poster URL from the video
                // URL through derivePostVideoThumbnailUrl.
                insertMerchantPostMedia(
                    postId = postId,
                    sortOrder = sortOrder,
                    url = videoUrl,
                    storageRef = "$merchantMediaBucket/$videoPath",
                    mimeType = "video/mp4",
                )
                // The freshly uploaded poster URL is returned directly, so the caller needs no
                // derivation.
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
        val t = raw.trim()
        if (t.startsWith("//")) return "https:$t"
        return t
    }

    /**
     * A null sort_order sorts as 0. Rows with a null or blank URL are dropped, and a missing MIME
     * type is treated as "image/jpeg".
     */
    private fun mapPostMediaRows(rows: List<MerchantPostMediaRow>?): List<PostMedia> =
        rows
            .orEmpty()
            .sortedBy { it.sort_order ?: 0 }
            .mapNotNull { r ->
                val url = r.url?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                val mime = r.mime_type?.trim()?.takeIf { it.isNotEmpty() } ?: "image/jpeg"
                // The "video/" check is case-insensitive, so "Video/MP4" still gets a derived
                // thumbnail.
                val thumb = if (mime.startsWith("video/", ignoreCase = true)) {
                    derivePostVideoThumbnailUrl(url)
                } else {
                    url
                }
                PostMedia(url, mime, thumb)
            }

    private data class UploadedPostMedia(
        val url: String,
        val mimeType: String,
        val thumbnailUrl: String? = null,
    )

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

    @Serializable
    private data class MerchantPostMediaBatchRow(
        @SerialName("merchant_post_media") val merchant_post_media: List<MerchantPostMediaRow>? = null,
    )

    @Serializable
    private data class MerchantPostMediaRow(
        val url: String? = null,
        @SerialName("mime_type") val mime_type: String? = null,
        @SerialName("sort_order") val sort_order: Int? = null,
    )

    @Serializable
    private data class MerchantPostRow(
        val id: String,
        val content: String? = null,
        @SerialName("post_timestamp") val post_timestamp: String? = null,
        @SerialName("reactions_count") val reactions_count: Int? = null,
        @SerialName("author_name_snapshot") val author_name_snapshot: String? = null,
        @SerialName("author_img_url_snapshot") val author_img_url_snapshot: String? = null,
        @SerialName("author_user_id") val author_user_id: String? = null,
        @SerialName("merchant_post_media") val merchant_post_media: List<MerchantPostMediaRow>? = null,
    ) {
        // Media mapping here follows the same rules as mapPostMediaRows and must be kept in step
        // with it. A null content or timestamp becomes "", and null reactions become 0.
        fun toDomain(): PlacePost = PlacePost(
            id,
            content.orEmpty(),
            post_timestamp.orEmpty(),
            reactions_count ?: 0,
            author_name_snapshot,
            author_img_url_snapshot,
            author_user_id,
            merchant_post_media
                .orEmpty()
                .sortedBy { it.sort_order ?: 0 }
                .mapNotNull { r ->
                    val url = r.url?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                    val mime = r.mime_type?.trim()?.takeIf { it.isNotEmpty() } ?: "image/jpeg"
                    val thumb = if (mime.startsWith("video/", ignoreCase = true)) {
                        derivePostVideoThumbnailUrl(url)
                    } else {
                        url
                    }
                    PostMedia(url, mime, thumb)
                },
        )
    }
}
