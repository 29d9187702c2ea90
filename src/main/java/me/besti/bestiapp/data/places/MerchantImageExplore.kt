/*
 * Deserializable merchant image record whose snake_case JSON keys map onto camelCase properties.
 */
package me.besti.bestiapp.data.places

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MerchantImageExplore(
    val url: String? = null,
    @SerialName("storage_ref") val storageRef: String? = null,
    @SerialName("mime_type") val mimeType: String? = null,
    @SerialName("sort_order") val sortOrder: Int? = null,
)
