package me.besti.bestiapp.core.model

/** A row of `app_users`: [userId] is the Firebase uid that identifies it. */
data class AppUser(
    val userId: String,
    val supabaseUserId: String? = null,
    val email: String = "",
    val name: String = "",
    val phoneNumber: String = "",
    val profilePicUrl: String? = null,
    val profilePicRef: String? = null,
    val numberOfPosts: Int = 0,
    val numberOfReactions: Int = 0,
)
