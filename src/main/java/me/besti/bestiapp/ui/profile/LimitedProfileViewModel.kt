/*
 * Backs a limited view of another user's profile and exposes one read-only state stream. Loading
 * resolves the target's Supabase id, falling back to a lookup by Firebase uid, then fetches that
 * user's places and combined posts-and-reactions count concurrently. The state is replaced whole
 * when loading succeeds or no id resolves, and only patched with a message on failure. Blocking
 * reuses the same state solely to surface its error.
 */
package me.besti.bestiapp.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import me.besti.bestiapp.core.model.AppUser
import me.besti.bestiapp.data.profile.LimitedProfileRepository
import me.besti.bestiapp.data.user.AppUserRepository

class LimitedProfileViewModel(
    private val limitedProfileRepository: LimitedProfileRepository,
    private val appUserRepository: AppUserRepository,
) : ViewModel() {
    private val _ui = MutableStateFlow(LimitedProfileUi())
    val ui: StateFlow<LimitedProfileUi> = _ui.asStateFlow()

    fun load(target: AppUser) {
        viewModelScope.launch {
            // Marks loading and clears any earlier error before the id lookup suspends.
            _ui.update { it.copy(isLoading = true, error = null) }
            // Without a Supabase id on the target, look it up through the Firebase uid
            val supabaseId = target.supabaseUserId?.trim()?.ifEmpty { null }
                ?: appUserRepository.fetchByFirebaseUid(target.userId.trim())?.supabaseUserId?.trim()?.takeIf { it.isNotEmpty() }
            // A target whose id can't be resolved gets an empty, non-error state: no places and a
            // count of 0.
            if (supabaseId.isNullOrEmpty()) {
                _ui.value = LimitedProfileUi(
                    places = emptyList(),
                    postsAndReactionsCount = 0,
                    isLoading = false,
                    error = null,
                )
                return@launch
            }

            runCatching {
                // Both fetches run as children of this scope, so a failure in either cancels the
                // other and reaches runCatching.
                coroutineScope {
                    val placesDeferred = async { limitedProfileRepository.fetchUserPlaces(supabaseId) }
                    val countsDeferred = async { limitedProfileRepository.fetchPostsAndReactionsCount(supabaseId) }
                    placesDeferred.await() to countsDeferred.await()
                }
            }.onSuccess { (places, count) ->
                _ui.value = LimitedProfileUi(
                    places = places,
                    postsAndReactionsCount = count,
                    isLoading = false,
                    error = null,
                )
            }.onFailure {
                // Earlier places and count stay as they were, and a missing message falls back to
                // "error".
                _ui.update { state -> state.copy(isLoading = false, error = it.message ?: "error") }
            }
        }
    }

    /**
     * Unlike load, this leaves isLoading untouched.
     */
    fun block(currentUserFirebaseUid: String, targetUserFirebaseUid: String, onDone: () -> Unit) {
        viewModelScope.launch {
            // onDone runs only after a successful block. A failure is shown as the screen's error.
            runCatching { appUserRepository.blockUser(currentUserFirebaseUid, targetUserFirebaseUid) }
                .onSuccess { onDone() }
                .onFailure { e -> _ui.update { it.copy(error = e.message ?: "error") } }
        }
    }
}
