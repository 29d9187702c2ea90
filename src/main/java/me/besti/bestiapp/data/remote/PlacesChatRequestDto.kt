package me.besti.bestiapp.data.remote

import kotlinx.serialization.Serializable

/**
 * Natural-language request body sent to Besti's neighbourhood AI chatbot.
 *
 * lat/lng/radiusKm/matchCount/history are all optional and default to null.
 */
@Serializable
data class PlacesChatRequestDto(
    /** Natural-language query (required). */
    val message: String,
    /** Explicit latitude. */
    val lat: Double? = null,
    /** Explicit longitude. */
    val lng: Double? = null,
    /** Radius in km. */
    val radiusKm: Double? = null,
    /** Number of result cards. */
    val matchCount: Int? = null,
    /** Earlier user/assistant messages, for follow-up turns. */
    val history: List<PlacesChatHistoryTurnDto>? = null,
)
