/*
 * Drives sign-in for Robolectric Compose tests against the stub backend. backend() is a JUnit rule
 * that resets the harness, logs OneSignal out and, when given an account, stores that account's
 * session before the activity starts, so it has to run before the compose rule. storeSession gets
 * a refresh token straight from the stub's password-grant endpoint, trades it for a full session
 * through the app's own supabase Auth, and saves it. The wait helpers poll the shell view model or
 * the semantics tree between idle passes, and texts() supplies what is on screen for their failure
 * messages.
 */
package besti.harness

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import besti.stubs.StubAccount
import besti.stubs.StubServer
import com.onesignal.OneSignal
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import me.besti.bestiapp.BestiApplication
import me.besti.bestiapp.core.di.AppContainer
import me.besti.bestiapp.core.navigation.NavigationFlow
import me.besti.bestiapp.ui.shell.ShellViewModel
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
import org.robolectric.RuntimeEnvironment

/**
 * Auth steps for job tests. A test that starts signed in:
 * ```
 * @get:Rule(order = 0) val backend = AuthSteps.backend(signedIn = StubServer.seedAccount)
 * @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
 * @Test fun x() { AuthSteps.awaitMain(rule); … }
 * ```
 */
object AuthSteps {
    /** The app's container (built by BestiApplication). */
    val container: AppContainer get() = (RuntimeEnvironment.getApplication() as BestiApplication).container

    /** Rule to order before the compose rule: Harness.standardSetUp(), OneSignal's user (static, kept across tests) logged out, then [signedIn]'s session stored before MainActivity starts (null: signed out). */
    fun backend(signedIn: StubAccount? = null): TestRule = object : ExternalResource() {
        override fun before() {
            // Runs first so the server is reset and reseeded before a session is requested from
            // it.
            Harness.standardSetUp()
            OneSignal.logout()
            signedIn?.let { storeSession(it) }
        }
    }

    /** Stores [account]'s session (from the stand-in) where the app keeps it: read at start (onStart) or, once started, loaded at once. */
    fun storeSession(account: StubAccount = StubServer.seedAccount) = runBlocking {
        val auth = container.supabase.auth
        // refreshSession trades the stub-issued refresh token for a session through the app's
        // client, and saveSession writes it to the storage the app reads.
        auth.sessionManager.saveSession(auth.refreshSession(passwordGrantRefreshToken(account)))
        // While the status is still Initializing, the app will read storage on its own; after
        // that, loadFromStorage is needed to apply the saved session now, and a false result fails
        // the test.
        if (auth.sessionStatus.value !is SessionStatus.Initializing) check(auth.loadFromStorage()) { "stored session did not load" }
    }

    /** The ShellViewModel RootContent uses. */
    fun shell(rule: AndroidComposeTestRule<*, out ComponentActivity>): ShellViewModel =
        ViewModelProvider(rule.activity)[ShellViewModel::class.java]

    /** Waits (up to 20 s) until [cond] holds, letting Compose and the main looper run between checks (Compose's waitUntil alone does not). */
    fun waitFor(rule: AndroidComposeTestRule<*, out ComponentActivity>, cond: () -> Boolean) {
        // The deadline is fixed once, so the total wait is bounded no matter how long each idle
        // pass takes.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // waitForIdle lets pending recompositions and main-looper tasks settle before each
            // check.
            rule.waitForIdle()
            if (cond()) return
            // Timing out throws with the current screen texts, so the failure shows what was there
            // instead of the expected state.
            check(System.currentTimeMillis() < end) { "condition not met in 20 s; on screen: " + texts(rule) }
            // A short sleep lets background work, such as calls to the stub server, progress
            // between polls.
            Thread.sleep(20)
        }
    }

    /** Waits until a node with [text] (or containing it, with [substring]) exists. */
    fun waitForText(rule: AndroidComposeTestRule<*, out ComponentActivity>, text: String, substring: Boolean = false) =
        waitFor(rule) { rule.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /** Waits until the main shell with the Explore tab shows and, when [userLoaded], the session's user is loaded. */
    fun awaitMain(rule: AndroidComposeTestRule<*, out ComponentActivity>, userLoaded: Boolean = true) {
        waitFor(rule) {
            val s = shell(rule)
            // With userLoaded false, only the Main flow is required; otherwise the shell's user
            // must also be non-null.
            s.navigation.value.flow == NavigationFlow.Main && (!userLoaded || s.user.value != null)
        }
        // Checked once after the wait, so a missing Explore label fails at once instead of being
        // waited for.
        rule.onNodeWithText("Explore").assertExists()
    }

    /** From the landing: Log in, types [account]'s email and [password], submits (no wait). */
    fun typeLogin(rule: AndroidComposeTestRule<*, out ComponentActivity>, account: StubAccount = StubServer.seedAccount, password: String = account.password) {
        rule.onNodeWithText("Log in").performClick()
        // Lets the login screen compose so its text fields exist before they are queried.
        rule.waitForIdle()
        // Relies on field order: the first node that accepts text gets the email, the second gets
        // the password.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(account.email)
        fields[1].performTextInput(password)
        // hasText alone would also match labels that cannot be clicked; requiring a click action
        // picks a button, and the first match is used.
        rule.onAllNodes(hasText("Log in") and hasClickAction())[0].performClick()
    }

    /** Signs in through the login screen from the landing and waits for Main with the user loaded. */
    fun logIn(rule: AndroidComposeTestRule<*, out ComponentActivity>, account: StubAccount = StubServer.seedAccount) {
        typeLogin(rule, account)
        awaitMain(rule)
    }

    /** The texts on screen, field contents included (all windows, unmerged): for failure messages and the start launcher. */
    fun texts(rule: AndroidComposeTestRule<*, out ComponentActivity>): List<String> =
        rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) }
            .filter { it.isNotBlank() }

    /**
     * Signs in over HTTP at the stub's password-grant token endpoint with its anon key, then pulls
     * refresh_token out of the JSON reply with a regex; if the field is missing, the !! throws.
     */
    private fun passwordGrantRefreshToken(account: StubAccount): String {
        val c = URL("${StubServer.BASE_URL}/auth/v1/token?grant_type=password").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("apikey", StubServer.ANON_KEY)
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write("""{"email":"${account.email}","password":"${account.password}"}""".toByteArray()) }
        val body = c.inputStream.use { it.readBytes().decodeToString() }
        return Regex("\"refresh_token\"\\s*:\\s*\"([^\"]+)\"").find(body)!!.groupValues[1]
    }
}
