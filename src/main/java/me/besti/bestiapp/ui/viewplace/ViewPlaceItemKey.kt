/*
 * Turns a lazy-list index into a key by applying idKey to the post at that index.
 */
package me.besti.bestiapp.ui.viewplace

import me.besti.bestiapp.core.model.PlacePost

internal class ViewPlaceItemKey(
    private val items: List<PlacePost>,
    private val idKey: (PlacePost) -> Any
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any {
        return idKey(items[index])
    }
}
