/*
 * Builds a sign-up row from trimmed inputs, storing a blank supabase user id as null and setting
 * the other fields to fixed zeros, empty lists, booleans and blank picture values, then upserts it
 * into `app_users` and returns the raw Postgrest result.
 */
package me.besti.bestiapp.data.user

import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.result.PostgrestResult

/**
 * Inserts or updates the user's row in the `app_users` table after email sign-up,
 * resolving conflicts on `firebase_uid`.
 */
suspend fun AppUserRepository.upsertProfileAfterEmailSignUpRequest(
    firebaseUid: String,
    supabaseUserId: String?,
    email: String,
    name: String,
    phone: String,
): PostgrestResult =
    supabase.from("app_users").upsert(
        AppUserRepository.AppUserSignUpInsert(
            firebaseUid.trim(),
            supabaseUserId?.trim()?.ifEmpty { null },
            email.trim(),
            name.trim(),
            phone.trim(),
            0,
            0,
            emptyList(),
            true,
            false,
            AppUserRepository.ProfilePicJson("", ""),
            emptyList(),
            "",
        ),
    ) {
        // A row that already has this trimmed firebase_uid is updated instead of raising a
        // duplicate-key error, so a repeat call writes those fixed default values over the row
        // again.
        onConflict = "firebase_uid"
    }
