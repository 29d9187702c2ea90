package me.besti.bestiapp.ui.places

import me.besti.bestiapp.core.model.Place

/**
 * Defaults describe an idle, empty screen: no query, results, error or search center.
 */
data class PlacesUiState(
    val query: String = "",
    val places: List<Place> = emptyList(),
    /** Loaded places in the order used for map pins. */
    val mapRankedPlaces: List<Place> = emptyList(),
    val hasMore: Boolean = false,
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val error: String? = null,
    /** Latitude of the search center; null when not set. */
    val searchCenterLat: Double? = null,
    /** Longitude of the search center; null when not set. */
    val searchCenterLng: Double? = null,
)
