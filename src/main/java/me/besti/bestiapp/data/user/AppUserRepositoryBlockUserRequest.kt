package me.besti.bestiapp.data.user

import io.github.jan.supabase.postgrest.from

/** Adds [blockedFirebaseUid] to the blocked list of user [firebaseUid] in the `app_users` table. */
suspend fun AppUserRepository.blockUserRequest(firebaseUid: String, blockedFirebaseUid: String) {
    val uid = firebaseUid.trim()
    val blocked = blockedFirebaseUid.trim()
    if (uid.isEmpty() || blocked.isEmpty()) return
    val current = fetchBlockedUserIds(uid)
    // distinct() keeps an already blocked id from being added twice; the whole merged list is
    // written back.
    val merged = (current + blocked).distinct()
    supabase.from("app_users").update(AppUserRepository.BlockedUsersUpdate(merged)) {
        filter { eq("firebase_uid", uid) }
    }
}
