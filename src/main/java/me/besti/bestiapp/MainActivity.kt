/*
 * Hosts the Compose UI inside the app theme, providing the application's container through
 * LocalAppContainer and a shell view-model factory to RootContent. Auth redirect intents go to
 * Supabase both at creation and when a new intent arrives while the activity is running. Once a
 * redirect produces an authenticated session, the OAuth account is reconciled and the shell
 * reloads its session user.
 */
package me.besti.bestiapp

import android.content.Intent
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.handleDeeplinks
import io.github.jan.supabase.auth.status.SessionStatus
import me.besti.bestiapp.ui.LocalAppContainer
import me.besti.bestiapp.ui.RootContent
import me.besti.bestiapp.ui.shell.ShellViewModel
import me.besti.bestiapp.ui.shell.ShellViewModelFactory
import me.besti.bestiapp.ui.theme.BestiTheme

class MainActivity : ComponentActivity() {

    private lateinit var app: BestiApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The cast needs BestiApplication as the manifest's application class; its onCreate has
        // already built the container.
        app = application as BestiApplication
        handleAuthDeeplink(intent)
        setContent {
            val container = app.container
            CompositionLocalProvider(LocalAppContainer provides container) {
                BestiTheme {
                    // Keyed on the container so recomposition reuses one factory instead of
                    // building a new one each time.
                    val factory = remember(container) {
                        ShellViewModelFactory(container, application)
                    }
                    RootContent(factory = factory)
                }
            }
        }
    }

    /**
     * Redirects delivered to an already running activity arrive here rather than in onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleAuthDeeplink(intent)
    }

    /** Auth redirect: Supabase reads the intent; once its session is in, the app API reconciles the OAuth account. Failures are ignored. */
    private fun handleAuthDeeplink(intent: Intent?) {
        if (intent == null) return
        runCatching {
            app.container.supabase.handleDeeplinks(intent, onSessionSuccess = {
                // Called before the session is imported: reconcile once it is in, then load the (maybe new) app user.
                lifecycleScope.launch {
                    // Suspends until the first Authenticated status; if none comes, the coroutine
                    // waits until lifecycleScope is cancelled.
                    app.container.supabase.auth.sessionStatus.first { it is SessionStatus.Authenticated }
                    app.container.authRepository.reconcileOAuthIfPossible()
                    // Gets the activity-scoped ShellViewModel, creating it with a fresh factory
                    // only if none exists yet.
                    ViewModelProvider(this@MainActivity, ShellViewModelFactory(app.container, application))[ShellViewModel::class.java].reloadSessionUser()
                }
            })
        }
    }
}
