package me.besti.bestiapp.ui.profile

/** Default content type for the lazy place items: always `null`. */
object LimitedProfileNullItemKey : (Any?) -> Nothing? {
    /**
     * Ignores the item, so every place shares one content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
