package me.besti.bestiapp.ui.viewplace

import me.besti.bestiapp.core.model.PostMedia

internal class PlacePostCardContentType(
    private val items: List<PostMedia>
) : ((Int) -> Any?) {
    /**
     * Always returns null, so every media item reports the same content type.
     */
    override fun invoke(index: Int): Any? {
        // Item is read only for its index check; no content type is assigned.
        @Suppress("UNUSED_EXPRESSION")
        items[index]

        return null
    }
}
