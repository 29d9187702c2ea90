package me.besti.bestiapp.ui.places

/** List item key — calls the key function for the item at the index. */
class ItemKeyLookup(
    private val key: (Int, Any) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The cast lets a null item reach the key function; a bad index throws.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int): Any =
        (key as (Int, Any?) -> Any)(index, items[index])
}
