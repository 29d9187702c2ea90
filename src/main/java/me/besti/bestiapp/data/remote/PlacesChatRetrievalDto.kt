/*
 * Serializable record of one places-chat retrieval: embedding and Google fallback flags, RPC error
 * texts, and a place count.
 */
package me.besti.bestiapp.data.remote

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when any of them is absent.
 */
@Serializable
data class PlacesChatRetrievalDto(
    val usedEmbedding: Boolean = false,
    val embeddingRpcError: String? = null,
    val textSearchRpcError: String? = null,
    val usedGoogleFallback: Boolean = false,
    val googlePlaceCount: Int = 0,
)
