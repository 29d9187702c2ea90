/*
 * Lets a newly signed-up user resend the confirmation email, or confirm the address and continue
 * to the profile photo step. Both buttons follow the same cycle: clear the message and error, set
 * busy, run the repository call in the composition's coroutine scope, report the outcome, then
 * clear busy.
 */
package me.besti.bestiapp.ui.auth

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import me.besti.bestiapp.R
import me.besti.bestiapp.ui.LocalAppContainer
import me.besti.bestiapp.ui.auth.components.AuthFilledButton
import me.besti.bestiapp.ui.auth.components.AuthPage
import me.besti.bestiapp.ui.auth.components.AuthOutlinedButton
import me.besti.bestiapp.ui.shell.ShellViewModel

/**
 * Email verification step of sign-up: resend the link, or check the confirmation and go on to the
 * profile photo step.
 */
@Composable
fun EmailVerificationScreen(shell: ShellViewModel) {
    val authRepository = LocalAppContainer.current.authRepository
    // The same form instance AuthFlowScreen created, for the address the user signed up with.
    val form: SignUpFormViewModel = viewModel(factory = SignUpFormViewModelFactory(authRepository))
    val formEmail by form.email.collectAsState()
    // A blank form address falls back to the signed-in auth user's email; with neither, email is
    // empty and the resend button stays disabled.
    val email = formEmail.trim().ifEmpty { authRepository.currentAuthUserOrNull()?.email.orEmpty() }
    val scope = rememberCoroutineScope()
    // Texts are resolved here because stringResource is composable and cannot run inside the
    // launched coroutines.
    val resentText = stringResource(R.string.auth_verify_email_resent)
    val notConfirmedText = stringResource(R.string.auth_verify_email_not_confirmed)
    var message by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // While busy, both buttons and the back arrow in AuthPage are disabled, so only one request
    // runs at a time.
    var busy by remember { mutableStateOf(false) }

    AuthPage(title = stringResource(R.string.auth_verify_email_title), onBack = { shell.navigateBackToSignUpForm() }, busy = busy) {
        Text(
            text = stringResource(R.string.auth_verify_email_message, email),
            style = MaterialTheme.typography.bodyLarge,
        )
        message?.let { Text(text = it, modifier = Modifier.padding(vertical = 8.dp)) }
        error?.let {
            Text(text = it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 8.dp))
        }
        Spacer(Modifier.height(32.dp))
        AuthFilledButton(
            text = stringResource(R.string.auth_verify_email_confirmed),
            onClick = {
                message = null
                error = null
                busy = true
                scope.launch {
                    runCatching {
                        // Refreshing first, in the same runCatching, means a refresh failure skips
                        // the check and is reported as the error.
                        authRepository.refreshAuthSession()
                        authRepository.isEmailConfirmed()
                    }.onSuccess { confirmed ->
                        if (confirmed) shell.navigateToSignUpProfileImage() else error = notConfirmedText
                    }.onFailure { error = it.message ?: notConfirmedText }
                    // Reached after success or failure; if the screen leaves composition, the
                    // scope is cancelled and this line never runs.
                    busy = false
                }
            },
            enabled = !busy,
        )
        Spacer(Modifier.height(16.dp))
        AuthOutlinedButton(
            text = stringResource(R.string.auth_verify_email_resend),
            onClick = {
                message = null
                error = null
                busy = true
                scope.launch {
                    // Sends to the displayed address, which is the auth user's email when the form
                    // address is blank.
                    runCatching { authRepository.resendSignupConfirmation(email) }
                        .onSuccess { message = resentText }
                        .onFailure { error = it.message ?: "Could not resend the email" }
                    busy = false
                }
            },
            enabled = !busy && email.isNotEmpty(),
        )
    }
}
