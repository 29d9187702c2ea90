/*
 * Reads and writes a user's favorite merchants in the Supabase table user_favorite_merchants,
 * keyed by the user's Supabase UUID. Every public method first resolves that UUID from the
 * AppUser. When no UUID resolves, it returns an empty list or false, or does nothing, instead of
 * failing. Database work runs on Dispatchers.IO, and listing favorites loads each merchant with
 * its own query and turns it into a Place.
 */
package me.besti.bestiapp.data.favorites

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import me.besti.bestiapp.core.model.AppUser
import me.besti.bestiapp.core.model.Place
import me.besti.bestiapp.data.places.toPlace
import me.besti.bestiapp.data.places.MerchantExploreRow
import me.besti.bestiapp.data.user.AppUserRepository

class FavoritesRepository(
    private val supabase: SupabaseClient,
    private val appUserRepository: AppUserRepository,
) {

    suspend fun fetchFavoritePlaces(user: AppUser): List<Place> = withContext(Dispatchers.IO) {
        val uid = resolveSupabaseUserUuid(user) ?: return@withContext emptyList()
        val rows = supabase.from("user_favorite_merchants").select {
            filter { eq("user_id", uid) }
        }.decodeList<FavoriteMerchantRow>()
        val ids = rows.map { it.merchantId }
        if (ids.isEmpty()) return@withContext emptyList()
        // Each favorite costs one merchant query. A merchant that is missing or fails to load is
        // dropped, so the rest of the list still comes back. The user's UUID is added to likedBy
        // and duplicates are removed, so every returned Place counts this user as a liker.
        ids.mapNotNull { mid ->
            runCatching { fetchMerchantAsPlace(mid) }.getOrNull()?.let { place ->
                place.copy(likedBy = (place.likedBy + uid).distinct())
            }
        }
    }

    suspend fun addFavorite(user: AppUser, merchantId: String): Unit = withContext(Dispatchers.IO) {
        val uid = resolveSupabaseUserUuid(user) ?: return@withContext
        supabase.from("user_favorite_merchants").upsert(
            UserFavoriteInsert(userId = uid, merchantId = merchantId.trim()),
        ) {
            // Upserting on the (user_id, merchant_id) pair makes adding an existing favorite
            // repeatable, with no duplicate-key error.
            onConflict = "user_id,merchant_id"
        }
    }

    suspend fun isFavorite(user: AppUser, merchantId: String): Boolean = withContext(Dispatchers.IO) {
        val uid = resolveSupabaseUserUuid(user) ?: return@withContext false
        val mid = merchantId.trim()
        val rows = supabase.from("user_favorite_merchants").select {
            filter {
                eq("user_id", uid)
                eq("merchant_id", mid)
            }
            // Only existence matters, so one matching row is enough.
            limit(1)
        }.decodeList<FavoriteMerchantRow>()
        rows.isNotEmpty()
    }

    suspend fun removeFavorite(user: AppUser, merchantId: String): Unit = withContext(Dispatchers.IO) {
        val uid = resolveSupabaseUserUuid(user) ?: return@withContext
        val mid = merchantId.trim()
        supabase.from("user_favorite_merchants").delete {
            filter {
                eq("user_id", uid)
                eq("merchant_id", mid)
            }
        }
    }

    private suspend fun fetchMerchantAsPlace(merchantId: String): Place {
        val row = supabase.from("merchants")
            .select(
                columns = Columns.raw(
                    "id,name,description,readable_address,street,city,state,zip,country,name_ascii," +
                        "author_user_id,location,created_at," +
                        "merchant_images(url,sort_order,mime_type,storage_ref)," +
                        "merchant_tags(tag)",
                ),
            ) {
                filter { eq("id", merchantId) }
                limit(1)
            }
            .decodeList<MerchantExploreRow>()
            .firstOrNull() ?: error("merchant not found")
        return row.toPlace()
    }

    /**
     * The checks run in order: a valid supabaseUserId, then userId if it parses as a UUID, then a
     * lookup by Firebase UID. For example, userId "abc123" is not a UUID, so the linked row's
     * supabaseUserId is used if that is a valid UUID.
     */
    private suspend fun resolveSupabaseUserUuid(user: AppUser): String? {
        val direct = user.supabaseUserId?.trim().orEmpty()
        if (direct.isNotEmpty() && isUuid(direct)) return direct
        val uid = user.userId.trim()
        if (uid.isEmpty()) return null
        if (isUuid(uid)) return uid
        // Not a UUID: treat it as a Firebase UID and look up the linked Supabase user.
        val row = appUserRepository.fetchByFirebaseUid(uid)
        val sup = row?.supabaseUserId?.trim().orEmpty()
        if (sup.isNotEmpty() && isUuid(sup)) return sup
        return null
    }

    /**
     * UUID.fromString throws on malformed input, which runCatching turns into false.
     */
    private fun isUuid(s: String): Boolean =
        runCatching { UUID.fromString(s) }.isSuccess

    /**
     * Only merchant_id is decoded from the favorites rows.
     */
    @Serializable
    private data class FavoriteMerchantRow(
        @SerialName("merchant_id") val merchantId: String,
    )

    @Serializable
    private data class UserFavoriteInsert(
        @SerialName("user_id") val userId: String,
        @SerialName("merchant_id") val merchantId: String,
    )
}
