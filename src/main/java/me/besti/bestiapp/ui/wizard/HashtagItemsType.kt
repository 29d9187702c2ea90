package me.besti.bestiapp.ui.wizard

// Default content type for hashtag grid items: every item has no content type.
private object HashtagItemsType : Function1<String, Nothing?> {
    override fun invoke(tag: String): Nothing? = null
}
