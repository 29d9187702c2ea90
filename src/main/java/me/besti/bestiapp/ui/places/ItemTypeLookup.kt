package me.besti.bestiapp.ui.places

/** Item content type — items are not told apart by type; always returns null. */
class ItemTypeLookup(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item throws for an out-of-range index, as the key lookup does.
        items[index]
        return null
    }
}
