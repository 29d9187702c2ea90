/*
 * Gives the lazy list each post's content type by passing the post at that index to contentType.
 */
package me.besti.bestiapp.ui.viewplace

import me.besti.bestiapp.core.model.PlacePost

internal class ViewPlaceContentType(
    private val items: List<PlacePost>,
    private val contentType: (PlacePost) -> Any?
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
