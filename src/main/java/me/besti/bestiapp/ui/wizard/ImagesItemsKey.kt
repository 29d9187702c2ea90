/*
 * Turns a per-media-item key function into an index-based one through items[index].
 */
package me.besti.bestiapp.ui.wizard

private class ImagesItemsKey(
    private val key: Function1<PickedMediaItem, Any>,
    private val items: List<PickedMediaItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
