package me.besti.bestiapp.ui.viewplace

import me.besti.bestiapp.core.model.AppUser
import me.besti.bestiapp.core.model.Place

/** Matches the place's author id against the user's Supabase user id or user id, ignoring case. */
fun isPlaceOwnedByUser(user: AppUser?, place: Place): Boolean {
    if (user == null) return false
    val authorId = place.authorId.trim()
    if (authorId.isEmpty()) return false
    // Either id may match. Blank ids are dropped, so an empty id never counts as a match.
    val candidates = listOfNotNull(
        user.supabaseUserId?.trim(),
        user.userId.trim(),
    ).filter { it.isNotEmpty() }
    return candidates.any { it.equals(authorId, ignoreCase = true) }
}

/** IDs to try when deleting a place (order: Supabase user id first, then user id). */
fun ownerUserIdsForDelete(user: AppUser): Set<String> =
    buildSet {
        // buildSet keeps insertion order, so the Supabase id comes first. Equal ids collapse into
        // one entry, and case is kept as given.
        user.supabaseUserId?.trim()?.takeIf { it.isNotEmpty() }?.let(::add)
        user.userId.trim().takeIf { it.isNotEmpty() }?.let(::add)
    }
