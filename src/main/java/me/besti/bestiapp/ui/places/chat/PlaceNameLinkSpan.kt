/*
 * Character range start to end, exclusive, of a matched place name.
 */
package me.besti.bestiapp.ui.places.chat

import me.besti.bestiapp.data.remote.PlacesChatPlaceDto

data class PlaceNameLinkSpan(
    val start: Int,
    val end: Int,
    val place: PlacesChatPlaceDto,
)
