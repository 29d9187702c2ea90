/*
 * Holds one place record decoded by kotlinx.serialization; only id and name are required, and
 * missing fields fall back to null or an empty tag list.
 */
package me.besti.bestiapp.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only readableAddress is read from a renamed JSON key; all other properties use their own names
 * as keys.
 */
@Serializable
data class PlacesChatPlaceDto(
    val id: String,
    val name: String,
    val city: String? = null,
    @SerialName("readable_address")
    val readableAddress: String? = null,
    val description: String? = null,
    val tags: List<String> = emptyList(),
    val imageUrl: String? = null,
    val mapsUrl: String? = null,
    val source: String? = null
)
