/*
 * Chooses the top-level flow: a ShellViewModel held by the current ViewModelStoreOwner supplies
 * navigation state, and each change recomposes into the auth or main flow.
 */
package me.besti.bestiapp.ui

import androidx.compose.runtime.Composable
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import me.besti.bestiapp.core.navigation.NavigationFlow
import me.besti.bestiapp.ui.auth.AuthFlowScreen
import me.besti.bestiapp.ui.main.MainFlowScreen
import me.besti.bestiapp.ui.shell.ShellViewModel
import me.besti.bestiapp.ui.shell.ShellViewModelFactory

@Composable
fun RootContent(factory: ShellViewModelFactory) {
    val owner = LocalViewModelStoreOwner.current ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    // Owners that have a default factory supply their own creation extras, and any other owner
    // falls back to empty extras.
    val extras = if (owner is HasDefaultViewModelProviderFactory) {
        owner.defaultViewModelCreationExtras
    } else {
        CreationExtras.Empty
    }
    // While this owner's store already holds a ShellViewModel, that same instance is returned on
    // later recompositions instead of a new one.
    val shell: ShellViewModel = viewModel(viewModelStoreOwner = owner, factory = factory, extras = extras)
    val nav = shell.navigation.collectAsState().value
    when (nav.flow) {
        NavigationFlow.Auth -> AuthFlowScreen(shell)
        NavigationFlow.Main -> MainFlowScreen(shell, factory)
    }
}
