package me.besti.bestiapp.ui.profile

/** Maps a lazy item index to the content type of the item at that index. */
class LimitedProfileItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    /**
     * The index must be inside items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
