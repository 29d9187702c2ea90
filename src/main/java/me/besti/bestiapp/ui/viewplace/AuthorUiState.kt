/*
 * Author display states: only Loaded carries an AppUser, and the other three hold no data.
 */
package me.besti.bestiapp.ui.viewplace

import me.besti.bestiapp.core.model.AppUser

sealed interface AuthorUiState {
    data object Loading : AuthorUiState
    data class Loaded(val user: AppUser) : AuthorUiState
    data object Hidden : AuthorUiState
    data object Deleted : AuthorUiState
}
