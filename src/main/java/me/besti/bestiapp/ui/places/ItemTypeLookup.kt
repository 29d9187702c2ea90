package me.besti.bestiapp.ui.places

/** Öğe içerik türü — tür ayrımı yapılmaz, her zaman null döner. */
class ItemTypeLookup(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item throws for an out-of-range index, as the key lookup does.
        items[index]
        return null
    }
}
