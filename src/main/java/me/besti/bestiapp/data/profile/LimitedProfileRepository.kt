/*
 * Loads a user's places and activity counts from Supabase tables on the IO dispatcher. Each public
 * method trims the user id first, and a blank id returns an empty result without querying.
 * fetchUserPlaces decodes merchant rows, with their images and tags, and maps them to Place.
 * fetchProfileStats counts merchants while it calls fetchPostsAndReactionsCount in parallel, and
 * that method sums the post and favorite counts, which it also queries in parallel. Every count is
 * the size of a decoded list of id rows.
 */
package me.besti.bestiapp.data.profile

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import me.besti.bestiapp.core.model.Place
import me.besti.bestiapp.data.places.MerchantExploreRow
import me.besti.bestiapp.data.places.toPlace

/** Loads a user's places and activity counts (places, posts and favorites) for a limited profile. */
class LimitedProfileRepository(
    private val supabase: SupabaseClient,
) {
    suspend fun fetchUserPlaces(authorUserId: String): List<Place> =
        withContext(Dispatchers.IO) {
            val uid = authorUserId.trim()
            // A blank or whitespace-only id short-circuits here, so no network request is made.
            if (uid.isEmpty()) return@withContext emptyList()
            val rows =
                supabase
                    .from("merchants")
                    .select(Columns.raw("id,name,description,readable_address,street,city,state,zip,country,name_ascii,author_user_id,location,created_at,merchant_images(url,sort_order,mime_type,storage_ref),merchant_tags(tag)")) {
                        filter { eq("author_user_id", uid) }
                        order("created_at", Order.DESCENDING)
                        // A user with 150 places gets only the 100 most recently created, newest
                        // first.
                        limit(100)
                    }
                    .decodeList<MerchantExploreRow>()
            rows.map { it.toPlace() }
        }

    suspend fun fetchPostsAndReactionsCount(authorUserId: String): Int =
        withContext(Dispatchers.IO) {
            val uid = authorUserId.trim()
            if (uid.isEmpty()) return@withContext 0
            // Both queries run as children of this scope, so a failure in one cancels the other
            // and the exception reaches the caller.
            coroutineScope {
                val postsDeferred = async {
                    supabase
                        .from("merchant_posts")
                        .select(Columns.raw("id")) {
                            filter { eq("author_user_id", uid) }
                        }
                        .decodeList<IdRow>()
                        .size
                }
                val favoritesDeferred = async {
                    supabase
                        .from("user_favorite_merchants")
                        .select(Columns.raw("merchant_id")) {
                            // Favorites match on user_id, not author_user_id; 3 posts plus 2
                            // favorites gives 5.
                            filter { eq("user_id", uid) }
                        }
                        .decodeList<FavoriteRow>()
                        .size
                }
                postsDeferred.await() + favoritesDeferred.await()
            }
        }

    suspend fun fetchProfileStats(authorUserId: String): ProfileStats =
        withContext(Dispatchers.IO) {
            val uid = authorUserId.trim()
            if (uid.isEmpty()) return@withContext ProfileStats(0, 0)
            coroutineScope {
                val placesDeferred = async {
                    supabase
                        .from("merchants")
                        .select(Columns.raw("id")) {
                            filter { eq("author_user_id", uid) }
                        }
                        .decodeList<IdRow>()
                        .size
                }
                val postsAndReactionsDeferred = async {
                    // The uid is already trimmed, so the blank check inside that method never
                    // triggers here.
                    fetchPostsAndReactionsCount(uid)
                }
                ProfileStats(
                    placesAdded = placesDeferred.await(),
                    postsAndReactions = postsAndReactionsDeferred.await(),
                )
            }
        }

    /**
     * Only the list size is used, so just merchant_id is decoded.
     */
    @Serializable
    private data class FavoriteRow(
        @SerialName("merchant_id") val merchantId: String,
    )

    /**
     * Shared by the post and merchant counts, which select only id.
     */
    @Serializable
    private data class IdRow(
        val id: String,
    )
}
