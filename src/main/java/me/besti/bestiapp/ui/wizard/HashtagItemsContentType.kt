/*
 * Turns a per-tag content-type function into the index-based form by looking up items[index].
 */
package me.besti.bestiapp.ui.wizard

private class HashtagItemsContentType(
    private val contentType: Function1<String, Any?>,
    private val items: List<String>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
