/*
 * Keeps the favourites screen state in one state flow that the UI reads but cannot write. load
 * fetches a user's favourite places and sets the loading and error fields. toggleFavorite adds or
 * removes one merchant and then calls load, so the list comes from a new fetch rather than a local
 * edit.
 */
package me.besti.bestiapp.ui.favorites

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import me.besti.bestiapp.core.model.AppUser
import me.besti.bestiapp.data.favorites.FavoritesRepository

class FavoritesViewModel(
    private val favoritesRepository: FavoritesRepository,
) : ViewModel() {

    private val _ui = MutableStateFlow(FavoritesUiState())
    val ui: StateFlow<FavoritesUiState> = _ui.asStateFlow()

    fun load(user: AppUser?) {
        viewModelScope.launch {
            // A null user resets to the empty default state and drops any places loaded before.
            if (user == null) {
                _ui.value = FavoritesUiState()
                return@launch
            }

            _ui.update { it.copy(isLoading = true, error = null) }

            // On success the whole state is replaced. On failure the earlier places are kept and
            // only the error is set, using "unknown" when the exception has no message.
            runCatching {
                favoritesRepository.fetchFavoritePlaces(user)
            }.onSuccess { places ->
                _ui.value = FavoritesUiState(places = places, isLoading = false, error = null)
            }.onFailure { e ->
                _ui.update { it.copy(isLoading = false, error = e.message ?: "unknown") }
            }
        }
    }

    fun toggleFavorite(user: AppUser, merchantId: String, toLiked: Boolean) {
        viewModelScope.launch {
            // Failures are ignored; the list is reloaded either way.
            runCatching {
                if (toLiked) favoritesRepository.addFavorite(user, merchantId)
                else favoritesRepository.removeFavorite(user, merchantId)
            }
            // load starts its own coroutine, so this one ends without waiting for the reload.
            load(user)
        }
    }
}
