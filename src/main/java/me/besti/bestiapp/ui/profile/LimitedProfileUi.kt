/*
 * Limited profile state: places, combined post and reaction count, loading flag, error.
 */
package me.besti.bestiapp.ui.profile

import me.besti.bestiapp.core.model.Place

data class LimitedProfileUi(
    val places: List<Place> = emptyList(),
    val postsAndReactionsCount: Int = 0,
    val isLoading: Boolean = false,
    val error: String? = null,
)
