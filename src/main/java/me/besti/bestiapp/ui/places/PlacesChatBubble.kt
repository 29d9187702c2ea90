package me.besti.bestiapp.ui.places

import me.besti.bestiapp.data.remote.PlacesChatPlaceDto

/**
 * Sealed, so the when in ChatItemContent must list every bubble kind.
 */
sealed interface PlacesChatBubble {
    data class User(val text: String) : PlacesChatBubble
    /**
     * Either stub coordinate may be null and is passed on as is.
     */
    data class Assistant(
        val text: String,
        val places: List<PlacesChatPlaceDto>,
        /** Yer tıklamasında [openChatPlace]'e iletilen stub konumu. */
        val stubLat: Double?,
        val stubLng: Double?,
    ) : PlacesChatBubble
}
