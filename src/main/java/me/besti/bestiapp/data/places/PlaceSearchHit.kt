/*
 * Wraps one MerchantSearchDocument as a single serializable place search result.
 */
package me.besti.bestiapp.data.places

import kotlinx.serialization.Serializable

@Serializable
data class PlaceSearchHit(
    val document: MerchantSearchDocument,
)
