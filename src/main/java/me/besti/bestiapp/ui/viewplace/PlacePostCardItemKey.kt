/*
 * Builds each media tile's lazy-list key by passing both its index and its PostMedia to idKey.
 */
package me.besti.bestiapp.ui.viewplace

import me.besti.bestiapp.core.model.PostMedia

internal class PlacePostCardItemKey(
    private val items: List<PostMedia>,
    private val idKey: (Int, PostMedia) -> Any
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? {
        return idKey(index, items[index])
    }
}
