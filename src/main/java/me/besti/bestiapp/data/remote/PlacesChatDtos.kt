/*
 * Converts a places-chat place into a Place, keeping its id, name and tags and leaving the other
 * fields empty.
 */
package me.besti.bestiapp.data.remote

import me.besti.bestiapp.core.model.Place

/**
 * Builds a stub [Place] from a places-chat reply's place; without finite fallback coordinates
 * (0, 0) is used.
 */
fun PlacesChatPlaceDto.toStubPlace(fallbackLat: Double?, fallbackLng: Double?): Place {
    // Uses the city when the readable address is null or blank, and an empty string when both are
    // missing.
    val addr = (readableAddress?.trim().orEmpty()).ifBlank { city?.trim().orEmpty() }
    val coords =
        when {
            // A NaN or infinite value in either coordinate discards both, so a half-valid pair is
            // never used.
            fallbackLat != null &&
                fallbackLng != null &&
                fallbackLat.isFinite() &&
                fallbackLng.isFinite() -> listOf(fallbackLat, fallbackLng)
            else -> listOf(0.0, 0.0)
        }
    return Place(
        id = id,
        name = name,
        website = "",
        readableAddress = addr,
        phone = "",
        description = "",
        authorId = "",
        imageGallery = emptyList(),
        tags = tags,
        location = coords,
        timestamp = "",
        likedBy = emptyList(),
        likesCount = 0,
    )
}
