/*
 * Fetches a user's blocked ids from the repository and publishes them through a read-only state
 * flow. Each load launches a separate coroutine, so overlapping loads finish in any order and the
 * last one to write wins.
 */
package me.besti.bestiapp.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import me.besti.bestiapp.data.user.AppUserRepository

class BlockedUsersViewModel(
    private val appUserRepository: AppUserRepository,
) : ViewModel() {

    private val _ui = MutableStateFlow(BlockedUsersUi())
    val ui: StateFlow<BlockedUsersUi> = _ui.asStateFlow()

    fun load(firebaseUid: String?) {
        // A null or blank uid resets to defaults without a fetch.
        if (firebaseUid.isNullOrBlank()) {
            _ui.value = BlockedUsersUi()
            return
        }
        viewModelScope.launch {
            _ui.update { it.copy(isLoading = true) }
            runCatching { appUserRepository.fetchBlockedUserIds(firebaseUid) }
                .onSuccess { ids ->
                    _ui.value = BlockedUsersUi(blockedIds = ids, isLoading = false, error = null)
                }
                .onFailure { e ->
                    _ui.update { it.copy(isLoading = false, error = e.message ?: "error") }
                }
        }
    }
}
