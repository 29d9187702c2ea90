/*
 * Holds one merchant record decoded from snake_case JSON keys, along with its nested image and tag
 * lists and a location value that is left unparsed.
 */
package me.besti.bestiapp.data.places

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only id must be present in the input; each other field falls back to null when its key is
 * absent, and location stays a raw JsonElement, so any JSON shape decodes there.
 */
@Serializable
internal data class MerchantExploreRow(
    val id: String,
    val name: String? = null,
    @SerialName("name_ascii") val nameAscii: String? = null,
    val description: String? = null,
    @SerialName("readable_address") val readableAddress: String? = null,
    val street: String? = null,
    val city: String? = null,
    val state: String? = null,
    val zip: String? = null,
    val country: String? = null,
    @SerialName("author_user_id") val authorUserId: String? = null,
    @SerialName("merchant_images") val merchantImages: List<MerchantImageExplore>? = null,
    @SerialName("merchant_tags") val merchantTags: List<MerchantTagExplore>? = null,
    val location: JsonElement? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
