package me.besti.bestiapp.data.places

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
suspend fun DeletePlaceRepository.deletePlaceComprehensive(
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
