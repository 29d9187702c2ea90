package me.besti.bestiapp.data.viewplace

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import me.besti.bestiapp.core.model.AppUser
import me.besti.bestiapp.core.model.PlacePost
import me.besti.bestiapp.core.model.PostMedia
import java.time.Instant
import java.util.UUID

class MerchantPostsRepository(
    private val supabase: SupabaseClient,
) {

    @Serializable
    private data class MerchantPostInsert(
        val post_id: String,
        val merchant_id: String,
        val content: String,
        val author_name_snapshot: String,
        @SerialName("author_img_url_snapshot")
        val authorImgUrlSnapshot: String?,
        val author_user_id: String,
        val place_name_snapshot: String,
        val place_img_url_snapshot: String?,
        val post_timestamp: String,
        val like_count: Int,
    )

    @Serializable
    private data class MerchantPostRow(
        val post_id: String,
        val content: String,
        val author_name_snapshot: String,
        val author_img_url_snapshot: String?,
        val author_user_id: String,
        val post_timestamp: String,
        val like_count: Int,
    )

    @Serializable
    internal data class MerchantPostMediaRow(
        val url: String,
        val mime_type: String?,
        val sort_order: Int?,
    )

    suspend fun createPost(
        merchantId: String,
        content: String,
        media: List<PostMediaUploadSlot>,
        user: AppUser,
        placeName: String,
        placeImageUrl: String?,
    ): PlacePost = withContext(Dispatchers.IO) {
        val trimmedContent = content.trim()
        /**
         * Whitespace-only text counts as empty, but a post with media and no text is allowed.
         */
        if (trimmedContent.isEmpty() && media.isEmpty()) {
            throw IllegalArgumentException("Post cannot be empty")
        }

        /**
         * Fails before any insert, so a missing user id writes nothing.
         */
        val userId = user.supabaseUserId?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: throw IllegalStateException("Missing Supabase user id")

        /**
         * Falls back to the email, then to a fixed label, so the snapshot is never blank.
         */
        val authorName = user.name.trim().ifEmpty { user.email.trim() }.ifEmpty { "besti user" }
        val postId = UUID.randomUUID().toString()
        /**
         * Instant.toString is ISO-8601 in UTC. The same string is stored and returned, so the
         * local post matches the row.
         */
        val nowIso = Instant.now().toString()
        val insertRow = MerchantPostInsert(
            post_id = postId,
            merchant_id = merchantId,
            content = trimmedContent,
            author_name_snapshot = authorName,
            authorImgUrlSnapshot = user.profilePictureUrl?.trim()?.takeIf { it.isNotEmpty() },
            author_user_id = userId,
            place_name_snapshot = placeName.trim(),
            place_img_url_snapshot = placeImageUrl?.trim()?.takeIf { it.isNotEmpty() },
            post_timestamp = nowIso,
            like_count = 0,
        )

        /**
         * The post row is written before any media upload. If an upload throws, the post stays
         * saved without the rest of its media.
         */
        supabase.from("merchant_posts").insert(listOf(insertRow))

        /**
         * Each slot gets its 0-based list position, so media order follows the caller's list.
         */
        val uploadedMedia =
            media.mapIndexed { index, slot -> uploadPostMedia(postId, slot, index) }
        PlacePost(
            postId = postId,
            content = trimmedContent,
            postTimestamp = nowIso,
            likeCount = 0,
            authorName = authorName,
            authorImgUrl = insertRow.authorImgUrlSnapshot,
            authorUserId = userId,
            mediaList = uploadedMedia.map { PostMedia(url = it.url, mimeType = it.mimeType, thumbnailUrl = it.thumbnailUrl) },
        )
    }

    /**
     * Defaults to null so posts without embedded media still decode.
     */
    @Serializable
    private data class MerchantPostMediaBatchRow(
        val merchant_post_media: List<MerchantPostMediaRow>? = null,
    )

    suspend fun fetchAllPostMediaForPlace(merchantId: String): List<PostMedia> = withContext(Dispatchers.IO) {
        val trimmedId = merchantId.trim()
        /**
         * A blank id returns nothing without querying.
         */
        if (trimmedId.isEmpty()) return@withContext emptyList()
        supabase.from("merchant_posts")
            .select(
                columns = Columns.raw("post_timestamp, merchant_post_media(url, mime_type, sort_order)"),
            ) {
                filter { eq("merchant_id", trimmedId) }
                // Ascending order with the limit keeps the oldest 500 posts. Media of newer posts
                // past that count is left out.
                order(column = "post_timestamp", order = Order.ASCENDING)
                limit(count = 500)
            }
            .decodeList<MerchantPostMediaBatchRow>()
            .flatMap { row -> mapPostMediaRows(row.merchant_post_media) }
    }

}
