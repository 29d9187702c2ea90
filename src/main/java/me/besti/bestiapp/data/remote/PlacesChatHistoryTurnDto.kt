package me.besti.bestiapp.data.remote

import kotlinx.serialization.Serializable

/** One turn of the places-chat dialogue history: role and text. */
@Serializable
data class PlacesChatHistoryTurnDto(
    val role: String,
    val content: String,
)
