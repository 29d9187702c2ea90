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
        /** Stub location handed to [openChatPlace] when a place is tapped. */
        val stubLat: Double?,
        val stubLng: Double?,
    ) : PlacesChatBubble
}
