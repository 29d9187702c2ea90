/*
 * Serializable latitude/longitude payload with optional source and label text.
 */
package me.besti.bestiapp.data.remote

import kotlinx.serialization.Serializable

/**
 * Omitted source or label fields decode as empty strings.
 */
@Serializable
data class PlacesChatLocationDto(
    val lat: Double,
    val lng: Double,
    val source: String = "",
    val label: String = "",
)
