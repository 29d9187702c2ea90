/*
 * Serializable place search response that holds the PlaceSearchHit entries.
 */
package me.besti.bestiapp.data.places

import kotlinx.serialization.Serializable

/**
 * If the input has no hits field, decoding gives an empty list.
 */
@Serializable
data class PlaceSearchResponse(
    val hits: List<PlaceSearchHit> = emptyList(),
)
