/*
 * Shows the signed-out landing screen: a cropped background photo under a dark gradient, a Skip
 * link, the logo and tagline, and buttons for sign-up, Google, Apple and login. Navigation goes
 * through the shell view model, and Google sign-in goes through the repository taken from the app
 * container. One local busy flag disables every action and shows a loading overlay while work
 * runs. Errors and hints go into pendingMessage, and an effect turns each one into a snackbar.
 */
package me.besti.bestiapp.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import me.besti.bestiapp.R
import me.besti.bestiapp.ui.LocalAppContainer
import me.besti.bestiapp.ui.auth.components.AuthFilledButton
import me.besti.bestiapp.ui.auth.components.AuthOutlinedButton
import me.besti.bestiapp.ui.common.BestiLoadingIndicator
import me.besti.bestiapp.ui.shell.ShellViewModel

@Composable
fun AuthLandingScreen(shell: ShellViewModel) {
    val scope = rememberCoroutineScope()
    val authRepository = LocalAppContainer.current.authRepository
    val snackbarHostState = remember { SnackbarHostState() }
    // Read here, during composition, because stringResource is composable and cannot be called
    // inside the Apple button's click lambda.
    val appleHint = stringResource(R.string.apple_sign_in_android_hint)
    // True while an action is in progress. Every button and link reads it as enabled = !busy, and
    // the overlay at the bottom shows only while it is true.
    var busy by remember { mutableStateOf(false) }
    // One-slot queue for snackbar text. Null means nothing is waiting to be shown.
    var pendingMessage by remember { mutableStateOf<String?>(null) }

    // Keyed on the message, so each new non-null value restarts the effect and cancels a snackbar
    // that is still showing. showSnackbar suspends until the snackbar is dismissed, and only then
    // is the slot cleared. Clearing it is needed because setting the same string twice would not
    // change the key, so a repeated Apple tap would show nothing.
    LaunchedEffect(pendingMessage) {
        val msg = pendingMessage ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(msg)
        pendingMessage = null
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(R.drawable.auth_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Gradient from 30% black at the top to 90% black at the bottom, drawn over the photo so
        // the white text stays readable.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Black.copy(alpha = 0.3f),
                            Color.Black.copy(alpha = 0.9f),
                        ),
                    ),
                ),
        )
        // Modifier order matters here. The pill background is drawn before clickable, and the
        // inner padding comes last, so the rounded shape and the tap area both include the 10×6 dp
        // inset around the text.
        Text(
            text = stringResource(R.string.skip),
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(top = 40.dp, end = 16.dp)
                .background(
                    Color.White.copy(alpha = 0.3f),
                    RoundedCornerShape(15.dp),
                )
                .clickable(enabled = !busy) {
                    // skipGuestExplore is called synchronously, so busy goes back to false within
                    // the same click handler. The flag only covers the time that call takes.
                    busy = true
                    shell.skipGuestExplore()
                    busy = false
                }
                .padding(horizontal = 10.dp, vertical = 6.dp),
            color = Color.White,
            fontSize = 15.sp,
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Paired with the weight(1f) spacer after the buttons. Equal weights split the free
            // height evenly, which centres the logo, tagline and buttons vertically.
            Spacer(Modifier.weight(1f))
            Image(
                painter = painterResource(R.drawable.besti_logo),
                contentDescription = null,
                modifier = Modifier.size(50.dp),
            )
            Spacer(Modifier.height(20.dp))
            Text(
                text = stringResource(R.string.find_your_next),
                modifier = Modifier.padding(bottom = 30.dp),
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // Caps the button column at 440 dp, so the buttons stay that wide on tablets but still
            // fill the width on phones.
            Column(
                modifier = Modifier
                    .widthIn(max = 440.dp)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AuthFilledButton(
                    text = stringResource(R.string.signup_free),
                    onClick = { shell.navigateToSignUpEula() },
                    enabled = !busy,
                )
                Spacer(Modifier.height(16.dp))
                AuthOutlinedButton(
                    text = stringResource(R.string.continue_with_google),
                    onClick = {
                        busy = true
                        scope.launch {
                            // Any failure is caught, and its message becomes snackbar text. If the
                            // exception has no message, the fixed fallback text is used instead.
                            runCatching { authRepository.signInWithGoogle() }
                                .onFailure { pendingMessage = it.message ?: "Google sign-in failed" }
                            // Runs after both success and failure, so the controls are enabled
                            // again either way.
                            busy = false
                        }
                    },
                    icon = painterResource(R.drawable.google_logo),
                    enabled = !busy,
                )
                Spacer(Modifier.height(16.dp))
                AuthOutlinedButton(
                    text = stringResource(R.string.continue_with_apple),
                    onClick = { pendingMessage = appleHint },
                    icon = painterResource(R.drawable.apple_sign_in_logo),
                    colorFilter = ColorFilter.tint(Color.Black),
                    enabled = !busy,
                )
                Spacer(Modifier.height(32.dp))
                Text(
                    text = stringResource(R.string.login),
                    modifier = Modifier
                        .padding(vertical = 8.dp)
                        .clickable(enabled = !busy) { shell.navigateToLogin() },
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.weight(1f))
        }
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 24.dp),
        )
        // Declared last in the Box, so the indicator is drawn above every other child.
        if (busy) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                BestiLoadingIndicator()
            }
        }
    }
}
