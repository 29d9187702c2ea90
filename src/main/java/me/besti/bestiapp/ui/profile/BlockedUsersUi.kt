/*
 * Screen state for blocked users: loaded ids, loading flag, error text.
 */
package me.besti.bestiapp.ui.profile

data class BlockedUsersUi(
    val blockedIds: List<String> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
)
