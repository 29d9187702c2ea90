package me.besti.bestiapp.ui.wizard

// Default content type for picked media grid items: every item has no content type.
private object ImagesItemsType : Function1<PickedMediaItem, Nothing?> {
    override fun invoke(item: PickedMediaItem): Nothing? = null
}
