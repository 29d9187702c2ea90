/*
 * Holds a decoded places chat reply; only reply is required, and missing places, location or
 * retrieval fall back to their defaults.
 */
package me.besti.bestiapp.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PlacesChatResponseDto(
    val reply: String,
    val places: List<PlacesChatPlaceDto> = emptyList(),
    val location: PlacesChatLocationDto? = null,
    val retrieval: PlacesChatRetrievalDto? = null,
)
