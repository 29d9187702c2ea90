package me.besti.bestiapp.data.places

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One `merchant_tags` row. The tag text may come in one of the flat fields or in the
 * nested `tags` object; both forms are accepted.
 */
@Serializable
data class MerchantTagExplore(
    @SerialName("merchant_id") val merchantId: String? = null,
    @SerialName("sort_order") val sortOrder: Int? = null,
    // Tag fields that come as plain text
    val tag: String? = null,
    @SerialName("tag_name") val tagName: String? = null,
    val text: String? = null,
    val name: String? = null,
    val label: String? = null,
    @SerialName("display_name") val displayName: String? = null,
    val value: String? = null,
    val slug: String? = null,
    // Nested tag object
    val tags: TagNestedExplore? = null,
) {
    @Serializable
    data class TagNestedExplore(
        val name: String? = null,
        val label: String? = null,
        val slug: String? = null,
        val title: String? = null,
    )

    /** Returns the first non-blank display text, trimmed; null if there is none. */
    fun displayString(): String? {
        /**
         * List order is the priority: the first flat field with text wins, and nested tags fields
         * are tried only after every flat one.
         */
        val candidates =
            listOf(
                tag,
                tagName,
                text,
                name,
                label,
                displayName,
                value,
                slug,
                tags?.name,
                tags?.label,
                tags?.slug,
                tags?.title,
            )
        for (candidate in candidates) {
            // Null or whitespace-only values become empty and are skipped, so a blank field never
            // hides a later one.
            val trimmed = candidate?.trim().orEmpty()
            if (trimmed.isNotEmpty()) return trimmed
        }
        /**
         * Reached when every field is null or blank, including when tags is null.
         */
        return null
    }
}
