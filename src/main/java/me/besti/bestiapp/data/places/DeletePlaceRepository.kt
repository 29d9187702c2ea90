package me.besti.bestiapp.data.places

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.storage.storage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import me.besti.bestiapp.core.config.AppConfig

class DeletePlaceRepository(private val supabase: SupabaseClient) {
    /**
     * Deletion of a place together with its dependent rows and stored images.
     * Any failure along the way stops the remaining steps and is returned as a
     * failed [Result].
     *
     * Steps:
     *   1. verifyOwnership(merchantId, ownerUserIds), before anything is deleted.
     *   2. Fetch the image rows and the post IDs that belong to this merchant.
     *   3. Delete favorites of the place.
     *   4. Delete the dependents of the fetched posts.
     *   5. Delete the posts of the merchant.
     *   6. Delete the stored images listed in the previously fetched image rows.
     *   7. Delete the image rows.
     *   8. Delete the tags.
     *   9. Delete the merchant row itself.
     */
    suspend fun deletePlaceComprehensive(
        merchantId: String,
        ownerUserIds: Set<String>,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Trimming makes " abc " and "abc" target the same rows.
            val id = merchantId.trim()
            // An empty or whitespace-only id throws here, which runCatching turns into a failed Result
            // before any row is touched.
            require(id.isNotEmpty()) { "Missing place id" }

            // 1) Ownership guard — checked before any destructive write.
            verifyOwnership(id, ownerUserIds)

            // 2) Image rows and dependent post IDs are gathered before anything
            //    is deleted; the image rows are needed for the storage cleanup.
            val images = fetchImageRows(id)
            // Post IDs are read before deletePosts runs, because once the posts are gone these IDs can
            // no longer be looked up for the dependent cleanup.
            val postIds = fetchPostIds(id)

            // 3) Favorites of this place.
            deleteFavorites(id)

            // 4-5) Post children, then posts.
            deletePostDependents(postIds, id)
            deletePosts(id)

            // 6) Storage cleanup.
            deleteStorageForMerchant(id, images)

            // 7-8) Image rows + tags.
            deleteImageRows(id)
            deleteTags(id)

            // 9) The merchant row itself.
            deleteMerchantRow(id)
        }
    }

    @Serializable
    private data class MerchantOwnerRow(
        @SerialName("author_user_id") val authorUserId: String? = null,
    )

    @Serializable
    private data class MerchantImageDeleteRow(
        @SerialName("storage_ref") val storageRef: String? = null,
        val url: String? = null,
    )

    @Serializable
    private data class MerchantPostIdRow(
        val id: String,
    )

    private suspend fun verifyOwnership(merchantId: String, ownerUserIds: Set<String>) {
        val row = supabase.from("merchants")
            .select(columns = Columns.raw("author_user_id")) {
                filter { eq("id", merchantId) }
                limit(1)
            }
            .decodeList<MerchantOwnerRow>()
            .firstOrNull()
            ?: error("Place not found")
        /**
         * Blank or missing author ids count as no owner, so such a place can never be deleted
         * here.
         */
        val owner = listOfNotNull(row.authorUserId).map { it.trim() }.filter { it.isNotEmpty() }
        if (owner.isEmpty()) error("This place has no owner on file")
        /**
         * Both sides are trimmed and compared case-insensitively. Blank caller ids never match,
         * and an empty set always fails.
         */
        val matched = ownerUserIds.map { it.trim() }.any { uid ->
            uid.isNotEmpty() && owner.any { it.equals(uid, ignoreCase = true) }
        }
        if (!matched) error("You can only delete places you created")
    }

    private suspend fun fetchImageRows(merchantId: String): List<MerchantImageDeleteRow> =
        supabase.from("merchant_images")
            .select(columns = Columns.raw("storage_ref,url")) {
                filter { eq("merchant_id", merchantId) }
            }
            .decodeList()

    private suspend fun fetchPostIds(merchantId: String): List<String> =
        supabase.from("merchant_posts")
            .select(columns = Columns.raw("id")) {
                filter { eq("merchant_id", merchantId) }
            }
            .decodeList<MerchantPostIdRow>()
            .map { it.id }

    private suspend fun deleteFavorites(merchantId: String) {
        supabase.from("user_favorite_merchants").delete {
            filter { eq("merchant_id", merchantId) }
        }
    }

    // Best effort: each delete may fail (e.g. missing table or column) without aborting the rest.
    private suspend fun deletePostDependents(postIds: List<String>, merchantId: String) {
        // Skipped when there are no posts, so isIn never gets an empty list.
        if (postIds.isNotEmpty()) {
            runCatching {
                supabase.from("merchant_post_reactions").delete {
                    filter { isIn("post_id", postIds) }
                }
            }
            runCatching {
                supabase.from("merchant_post_reactions").delete {
                    filter { isIn("merchant_post_id", postIds) }
                }
            }
            runCatching {
                supabase.from("post_reactions").delete {
                    filter { isIn("post_id", postIds) }
                }
            }
            runCatching {
                supabase.from("post_reactions").delete {
                    filter { isIn("merchant_post_id", postIds) }
                }
            }
            runCatching {
                supabase.from("merchant_post_likes").delete {
                    filter { isIn("post_id", postIds) }
                }
            }
        }
        // Runs even without posts, to catch reactions keyed only by merchant.
        runCatching {
            supabase.from("merchant_post_reactions").delete {
                filter { eq("merchant_id", merchantId) }
            }
        }
        runCatching {
            supabase.from("post_reactions").delete {
                filter { eq("merchant_id", merchantId) }
            }
        }
    }

    private suspend fun deletePosts(merchantId: String) {
        supabase.from("merchant_posts").delete {
            filter { eq("merchant_id", merchantId) }
        }
    }

    private suspend fun deleteImageRows(merchantId: String) {
        supabase.from("merchant_images").delete {
            filter { eq("merchant_id", merchantId) }
        }
    }

    private suspend fun deleteTags(merchantId: String) {
        supabase.from("merchant_tags").delete {
            filter { eq("merchant_id", merchantId) }
        }
    }

    private suspend fun deleteMerchantRow(merchantId: String) {
        supabase.from("merchants").delete {
            filter { eq("id", merchantId) }
        }
    }

    private suspend fun deleteStorageForMerchant(merchantId: String, imageRows: List<MerchantImageDeleteRow>) {
        val bucket = AppConfig.merchantMediaBucket
        val storageApi = supabase.storage.from(bucket)
        // Keeps the first-seen order while dropping exact duplicates from the ref, the URL and the
        // listing.
        val paths = linkedSetOf<String>()

        imageRows.forEach { row ->
            storagePathFromRef(row.storageRef, bucket)?.let { paths.add(it) }
            storagePathFromPublicUrl(row.url, bucket)?.let { paths.add(it) }
        }

        val mediaPrefix = "places/$merchantId/media"
        // A failed listing is ignored, and only image-row paths are deleted then.
        runCatching {
            storageApi.list(mediaPrefix).forEach { obj ->
                val name = obj.name?.trim().orEmpty()
                if (name.isNotEmpty()) {
                    paths.add("$mediaPrefix/$name")
                }
            }
        }

        // Trimming and removing the leading slash can make new duplicates, hence distinct again.
        val uniquePaths = paths
            .map { it.trim().removePrefix("/") }
            .filter { it.isNotEmpty() }
            .distinct()

        if (uniquePaths.isEmpty()) return

        // At most 200 paths per call. For example, 450 paths become batches of 200, 200 and 50. A
        // failed batch does not stop later ones.
        for (chunk in uniquePaths.chunked(200)) {
            runCatching { storageApi.delete(chunk) }
        }
    }

    // Strips a leading "bucket/" segment from a storage reference.
    private fun storagePathFromRef(storageRef: String?, expectedBucket: String): String? {
        val ref = storageRef.orEmpty().trim()
        if (ref.isEmpty()) return null
        val slash = ref.indexOf('/')
        // With no slash, or a slash at index 0, the whole ref is returned.
        if (slash <= 0) return ref
        val bucket = ref.substring(0, slash)
        val path = ref.substring(slash + 1)
        return if (bucket == expectedBucket) path else ref
    }

    private fun storagePathFromPublicUrl(url: String?, bucketId: String): String? {
        val value = url.orEmpty().trim()
        if (value.isEmpty()) return null
        // For example, ".../storage/v1/object/public/media/places/7/media/a.jpg" with bucket
        // "media" yields "places/7/media/a.jpg".
        val marker = "/storage/v1/object/public/$bucketId/"
        val index = value.indexOf(marker)
        if (index < 0) return null
        return value.substring(index + marker.length)
    }
}
