/*
 * Shows the auth flow's current page, taken from the shell's navigation state. A sign-up form view
 * model, built from the container's auth repository, is obtained on every composition but handed
 * only to the form page; the other pages get just the shell.
 */
package me.besti.bestiapp.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import me.besti.bestiapp.core.navigation.AppPage
import me.besti.bestiapp.ui.LocalAppContainer
import me.besti.bestiapp.ui.shell.ShellViewModel

@Composable
fun AuthFlowScreen(shell: ShellViewModel) {
    val nav = shell.navigation.collectAsState().value
    val container = LocalAppContainer.current
    // Kept in the current owner's ViewModelStore, so switching pages returns the same instance,
    // and the factory is only used while none is stored yet.
    val signUpForm = viewModel<SignUpFormViewModel>(
        viewModelStoreOwner = LocalViewModelStoreOwner.current
            ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"),
        factory = SignUpFormViewModelFactory(container.authRepository),
    )

    when (nav.page) {
        AppPage.AuthLanding -> AuthLandingScreen(shell)
        AppPage.Login -> LoginScreen(shell)
        AppPage.SignUpEula -> SignUpEulaScreen(shell)
        AppPage.SignUpForm -> SignUpFormScreen(shell, signUpForm)
        AppPage.EmailVerification -> EmailVerificationScreen(shell)
        AppPage.SignUpProfileImage -> SignUpProfileImageScreen(shell)
        // Any page outside the auth flow falls back to the landing screen.
        else -> AuthLandingScreen(shell)
    }
}
