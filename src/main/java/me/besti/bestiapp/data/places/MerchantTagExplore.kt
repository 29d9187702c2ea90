package me.besti.bestiapp.data.places

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Bir `merchant_tags` satırı. Etiket metni düz alanlardan birinde ya da
 * iç içe `tags` nesnesinde gelebilir; her iki biçim de kabul edilir.
 */
@Serializable
data class MerchantTagExplore(
    @SerialName("merchant_id") val merchantId: String? = null,
    @SerialName("sort_order") val sortOrder: Int? = null,
    // Düz metin olarak gelen etiket alanları
    val tag: String? = null,
    @SerialName("tag_name") val tagName: String? = null,
    val text: String? = null,
    val name: String? = null,
    val label: String? = null,
    @SerialName("display_name") val displayName: String? = null,
    val value: String? = null,
    val slug: String? = null,
    // İç içe etiket nesnesi
    val tags: TagNestedExplore? = null,
) {
    @Serializable
    data class TagNestedExplore(
        val name: String? = null,
        val label: String? = null,
        val slug: String? = null,
        val title: String? = null,
    )

    /** İlk boş olmayan görüntü metnini kırpılmış olarak döndürür; yoksa null. */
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
