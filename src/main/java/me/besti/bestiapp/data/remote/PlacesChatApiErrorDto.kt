package me.besti.bestiapp.data.remote

import kotlinx.serialization.Serializable

/** places-chat error body (`{ "error", "code?" }`). */
@Serializable
data class PlacesChatApiErrorDto(val error: String, val code: String? = null)
