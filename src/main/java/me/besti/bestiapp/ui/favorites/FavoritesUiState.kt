/*
 * Holds what the favourites screen renders: places, loading flag, error message.
 */
package me.besti.bestiapp.ui.favorites

import me.besti.bestiapp.core.model.Place

data class FavoritesUiState(
    val places: List<Place> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
)
