package me.besti.bestiapp.data.remote

import kotlinx.serialization.Serializable

/** Один ход истории диалога places-chat: роль и текст. */
@Serializable
data class PlacesChatHistoryTurnDto(
    val role: String,
    val content: String,
)
