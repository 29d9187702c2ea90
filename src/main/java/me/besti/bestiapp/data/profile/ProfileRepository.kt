/*
 * Stores a user's profile photo in Supabase Storage and writes profile fields to the app_users
 * table, choosing the row by firebase_uid. The upload returns a public URL and a bucket-qualified
 * reference, which fit the URL and reference parameters of the two photo updates. Each update
 * sends a small serializable object whose property names become column names, so only those
 * columns change. All calls switch to Dispatchers.IO.
 */
package me.besti.bestiapp.data.profile

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.result.PostgrestResult
import io.github.jan.supabase.storage.storage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import me.besti.bestiapp.core.config.AppConfig

class ProfileRepository(
    private val supabase: SupabaseClient,
) {
    /**
     * Property names are serialized unchanged, so they must equal the app_users column names.
     */
    @Serializable
    private data class UserContactUpdate(
        val name: String,
        val phone_number: String,
    )

    @Serializable
    private data class UserFullUpdate(
        val name: String,
        val phone_number: String,
        val profile_pic_url: String,
        val profile_pic_ref: String,
    )

    /**
     * Becomes a JSON object with ref and url keys, held whole in the single profile_picture_url
     * column.
     */
    @Serializable
    private data class ProfilePicJsonColumn(
        val ref: String,
        val url: String,
    )

    @Serializable
    private data class ProfilePictureJsonUpdate(
        val profile_picture_url: ProfilePicJsonColumn,
    )

    /**
     * For uid " abc " the path is profiles/abc.jpg, and the returned pair is (public URL,
     * "<bucket>/profiles/abc.jpg"), URL first.
     */
    suspend fun uploadProfileJpeg(firebaseUid: String, jpegBytes: ByteArray): Pair<String, String> =
        withContext(Dispatchers.IO) {
            val bucket = AppConfig.profileImagesBucket
            val objectPath = "profiles/${firebaseUid.trim()}.jpg"
            val storage = supabase.storage.from(bucket)
            /**
             * upsert = true overwrites any existing photo at the same path rather than failing, so
             * re-uploading for the same uid replaces it.
             */
            storage.upload(objectPath, jpegBytes) { upsert = true }
            val publicUrl = storage.publicUrl(objectPath)
            val ref = "$bucket/$objectPath"
            publicUrl to ref
        }

    suspend fun updateContact(
        firebaseUid: String,
        name: String,
        phone: String,
    ): PostgrestResult =
        withContext(Dispatchers.IO) {
            supabase.from("app_users").update(
                UserContactUpdate(
                    name = name.trim(),
                    phone_number = phone.trim(),
                ),
            ) {
                filter {
                    eq("firebase_uid", firebaseUid)
                }
            }
        }

    suspend fun updateContactAndPhoto(
        firebaseUid: String,
        name: String,
        phone: String,
        profilePicUrl: String,
        profilePicRef: String,
    ): PostgrestResult =
        withContext(Dispatchers.IO) {
            // Name and phone are trimmed, but the picture URL and reference are stored exactly as
            // passed.
            supabase.from("app_users").update(
                UserFullUpdate(
                    name = name.trim(),
                    phone_number = phone.trim(),
                    profile_pic_url = profilePicUrl,
                    profile_pic_ref = profilePicRef,
                ),
            ) {
                filter {
                    eq("firebase_uid", firebaseUid)
                }
            }
        }

    /**
     * Update the profile picture stored in the `profile_picture_url` JSON column.
     * Does NOT touch the `profile_pic_url` / `profile_pic_ref` columns.
     */
    suspend fun updateProfilePictureJsonColumn(
        firebaseUid: String,
        profilePicUrl: String,
        profilePicRef: String,
    ): PostgrestResult =
        withContext(Dispatchers.IO) {
            supabase.from("app_users").update(
                ProfilePictureJsonUpdate(
                    profile_picture_url = ProfilePicJsonColumn(
                        ref = profilePicRef,
                        url = profilePicUrl,
                    ),
                ),
            ) {
                filter {
                    // Here the uid is trimmed before matching, while the other two updates match
                    // it as passed.
                    eq("firebase_uid", firebaseUid.trim())
                }
            }
        }
}
