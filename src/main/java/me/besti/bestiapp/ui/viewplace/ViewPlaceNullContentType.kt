/*
 * A content-type function that ignores its argument and always returns null.
 */
package me.besti.bestiapp.ui.viewplace

internal object ViewPlaceNullContentType : ((Any?) -> Nothing?) {
    override fun invoke(unused: Any?): Nothing? {
        return null
    }
}
