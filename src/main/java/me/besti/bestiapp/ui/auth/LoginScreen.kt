/*
 * Email and password sign-in with a forgot-password link, held entirely in local remembered state.
 * Both actions validate locally first and stop with an error before any network call. Otherwise
 * they clear messages, set busy, call the auth repository in the composition scope and clear busy
 * afterwards.
 */
package me.besti.bestiapp.ui.auth

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import me.besti.bestiapp.R
import me.besti.bestiapp.ui.LocalAppContainer
import me.besti.bestiapp.ui.auth.components.AuthFilledButton
import me.besti.bestiapp.ui.auth.components.AuthPage
import me.besti.bestiapp.ui.auth.components.AuthTextField
import me.besti.bestiapp.ui.shell.ShellViewModel
import me.besti.bestiapp.ui.theme.BestiSwiftPink

/**
 * Email and password log-in. Success needs no navigation here: the new session reaches
 * [ShellViewModel], which enters the main shell.
 */
@Composable
fun LoginScreen(shell: ShellViewModel) {
    val authRepository = LocalAppContainer.current.authRepository
    val scope = rememberCoroutineScope()
    // Resolved during composition, since the click handlers and coroutines below cannot call
    // stringResource.
    val fillFieldsText = stringResource(R.string.auth_fill_email_password)
    val enterEmailText = stringResource(R.string.auth_enter_email)
    val resetSentText = stringResource(R.string.auth_reset_email_sent)
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    // Busy disables both actions and the back arrow, and shows the loading overlay.
    var busy by remember { mutableStateOf(false) }

    AuthPage(title = stringResource(R.string.login), onBack = { shell.navigateToAuthLanding() }, busy = busy) {
        // Fields hold plain remembered strings, so their text is lost when the activity is
        // recreated.
        AuthTextField(email, { email = it }, stringResource(R.string.auth_email_label), KeyboardType.Email)
        Spacer(Modifier.height(12.dp))
        AuthTextField(password, { password = it }, stringResource(R.string.auth_password_label), KeyboardType.Password)
        TextButton(
            onClick = {
                info = null
                if (email.isBlank()) {
                    // A blank address, e.g. "  ", stops here without a request; the earlier info
                    // has already been cleared.
                    error = enterEmailText
                    return@TextButton
                }
                error = null
                busy = true
                scope.launch {
                    // The address is trimmed before sending, while the blank check above used the
                    // raw text.
                    runCatching { authRepository.resetPasswordForEmail(email.trim()) }
                        .onSuccess { info = resetSentText }
                        .onFailure { error = it.message ?: "Password reset failed" }
                    // Runs after either outcome, so the page leaves its busy state even when the
                    // reset fails.
                    busy = false
                }
            },
            enabled = !busy,
            modifier = Modifier.align(Alignment.End),
        ) {
            Text(stringResource(R.string.auth_forgot_password), color = BestiSwiftPink)
        }
        error?.let {
            Text(text = it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 8.dp))
        }
        info?.let {
            Text(text = it, modifier = Modifier.padding(vertical = 8.dp))
        }
        Spacer(Modifier.height(24.dp))
        AuthFilledButton(
            text = stringResource(R.string.login),
            onClick = {
                info = null
                if (email.isBlank() || password.isEmpty()) {
                    // Email must be non-blank, but the password is only checked for emptiness, so
                    // "   " passes on.
                    error = fillFieldsText
                    return@AuthFilledButton
                }
                error = null
                busy = true
                scope.launch {
                    // The password is sent untrimmed, exactly as typed; only failures are handled
                    // here.
                    runCatching { authRepository.signInWithEmailPassword(email.trim(), password) }
                        .onFailure { error = it.message ?: "Log in failed" }
                    busy = false
                }
            },
            enabled = !busy,
        )
    }
}
