package me.besti.bestiapp.ui.profile

/** Default content type for the lazy place items: always `null`. */
object LimitedProfileNullContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item, so every place shares one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
