package me.besti.bestiapp.data.remote

import kotlinx.serialization.Serializable

/** Тело ошибки places-chat (`{ "error", "code?" }`). */
@Serializable
data class PlacesChatApiErrorDto(val error: String, val code: String? = null)
