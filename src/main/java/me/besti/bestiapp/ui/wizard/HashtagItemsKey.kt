/*
 * Turns a per-tag key function into an index-based one through items[index].
 */
package me.besti.bestiapp.ui.wizard

private class HashtagItemsKey(
    private val key: Function1<String, Any>,
    private val items: List<String>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
