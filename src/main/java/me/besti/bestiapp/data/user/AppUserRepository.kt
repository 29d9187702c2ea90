/*
 * Reads and writes rows of the Supabase `app_users` table through one SupabaseClient, finding them
 * by Firebase UID or by Supabase user id. Lookups decode rows into the private AppUserRow and map
 * them to AppUser, turning absent text into empty strings and absent counts into zero. Blocking is
 * read-then-write: the stored blocked list is fetched, and then the whole list is written back
 * with the new id appended. Sign-up writes a complete row by upserting on firebase_uid, so
 * repeating it for the same UID updates that row instead of adding a second one.
 */
package me.besti.bestiapp.data.user

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import me.besti.bestiapp.core.model.AppUser

/**
 * `app_users` rows are identified by **Firebase UID** (`firebase_uid`). The same row may include
 * [supabase_user_id].
 */
class AppUserRepository(
    internal val supabase: SupabaseClient,
) {

    /**
     * Serialized as a nested JSON object inside the profile_picture_url column.
     */
    @Serializable
    internal data class ProfilePicJson(
        val ref: String = "",
        val url: String = "",
    )

    /**
     * Property names are snake_case so the serialized keys match the table's column names
     * directly.
     */
    @Serializable
    internal data class AppUserSignUpInsert(
        val firebase_uid: String,
        val supabase_user_id: String? = null,
        val email: String,
        val name: String,
        val phone_number: String,
        val number_of_posts: Int,
        val number_of_reactions: Int,
        val liked_posts: List<String>,
        val is_first_login: Boolean,
        val is_confirmed: Boolean,
        val profile_picture_url: ProfilePicJson,
        val blocked_users: List<String>,
        val user_name: String,
    )

    /**
     * Nullable with a default, so a row whose blocked_users is null or absent still decodes, and
     * the caller sees an empty list.
     */
    @Serializable
    private data class BlockedUsersRow(val blocked_users: List<String>? = null)

    /**
     * Carries only blocked_users, so the update changes that one column and leaves the others in
     * the row as they are.
     */
    @Serializable
    internal data class BlockedUsersUpdate(val blocked_users: List<String>)

    /**
     * Returns the first matching row, or null when no row matches.
     */
    suspend fun fetchBySupabaseUserId(supabaseUserId: String): AppUser? {
        val row = supabase.from("app_users")
            .select {
                filter { eq("supabase_user_id", supabaseUserId) }
            }
            .decodeList<AppUserRow>()
            .firstOrNull()
        return row?.toDomain()
    }

    /**
     * Same lookup as above, keyed on firebase_uid.
     */
    suspend fun fetchByFirebaseUid(firebaseUid: String): AppUser? {
        val row = supabase.from("app_users")
            .select {
                filter { eq("firebase_uid", firebaseUid) }
            }
            .decodeList<AppUserRow>()
            .firstOrNull()
        return row?.toDomain()
    }

    suspend fun fetchBlockedUserIds(firebaseUid: String): List<String> {
        return supabase.from("app_users")
            .select {
                filter { eq("firebase_uid", firebaseUid) }
                // At most one row is requested, and only its blocked_users column is decoded.
                limit(1)
            }
            .decodeList<BlockedUsersRow>()
            .firstOrNull()
            ?.blocked_users.orEmpty()
    }

    /**
     * If the user is already blocked, nothing is written. For example, with a stored list of [a],
     * blocking b writes [a, b], and blocking a again writes nothing. With no matching row the list
     * reads as empty, and the update filter matches nothing.
     */
    suspend fun blockUser(firebaseUid: String, blockedFirebaseUid: String) {
        withContext(Dispatchers.IO) {
            val current = fetchBlockedUserIds(firebaseUid)
            if (blockedFirebaseUid in current) return@withContext
            supabase.from("app_users").update(BlockedUsersUpdate(current + blockedFirebaseUid)) {
                filter { eq("firebase_uid", firebaseUid) }
            }
        }
    }

    /**
     * Only firebase_uid is required, so rows with missing or null optional columns still decode.
     */
    @Serializable
    private data class AppUserRow(
        val firebase_uid: String,
        val email: String? = null,
        val name: String? = null,
        val phone_number: String? = null,
        val profile_pic_url: String? = null,
        val profile_pic_ref: String? = null,
        val supabase_user_id: String? = null,
        val number_of_posts: Int? = null,
        val number_of_reactions: Int? = null,
    ) {
        /**
         * Null name, email and phone become empty strings and null counts become zero, while the
         * picture fields stay nullable.
         */
        fun toDomain(): AppUser {
            return AppUser(
                userId = firebase_uid,
                supabaseUserId = supabase_user_id,
                email = email.orEmpty(),
                name = name.orEmpty(),
                phoneNumber = phone_number.orEmpty(),
                profilePicUrl = profile_pic_url,
                profilePicRef = profile_pic_ref,
                numberOfPosts = number_of_posts ?: 0,
                numberOfReactions = number_of_reactions ?: 0,
            )
        }
    }

    /**
     * Upserts the profile row after email sign-up.
     */
    suspend fun upsertProfileAfterEmailSignUp(
        firebaseUid: String,
        supabaseUserId: String,
        email: String,
        name: String,
        phone: String,
    ) = withContext(Dispatchers.IO) {
        // New profiles start with zero counts, empty likes and block lists, and a default profile
        // picture.
        val row = AppUserSignUpInsert(
            firebase_uid = firebaseUid,
            supabase_user_id = supabaseUserId,
            email = email,
            name = name,
            phone_number = phone,
            number_of_posts = 0,
            number_of_reactions = 0,
            liked_posts = emptyList(),
            is_first_login = true,
            is_confirmed = true,
            profile_picture_url = ProfilePicJson(
                ref = "FirstProfilePic-default.jpg",
                url = "https://project-ref.example/storage/v1/object/public/ProfilePictures//FirstProfilePic-default.jpg",
            ),
            blocked_users = emptyList(),
            user_name = (name.split(" ").firstOrNull() ?: name).lowercase(),
        )
        // Conflict on firebase_uid turns a repeated sign-up into an update of the existing row.
        supabase.from("app_users").upsert(row) {
            onConflict = "firebase_uid"
        }
    }
}
