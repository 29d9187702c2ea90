/*
 * Drives the signed-out authentication flows through MainActivity: the landing's choices, login
 * with validation, wrong password and reset, legacy-account migration, sign-up with email
 * verification and a camera photo, a session arriving on the photo step, and Google sign-in
 * through a browser redirect. The backend rule runs first so StubServer is seeded and serving
 * before the activity launches. Each test acts on Compose nodes, then checks two things: the
 * shell's navigation and user state, and what StubServer recorded in its request log, mailbox,
 * tables and storage.
 */
package besti.jobs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import besti.harness.AuthSteps
import besti.harness.EagerProvidersRunner
import besti.stubs.StubServer
import com.onesignal.OneSignal
import me.besti.bestiapp.MainActivity
import me.besti.bestiapp.core.navigation.AppPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J1 (signed-out start), J4 landing, J5 login, J6 sign-up, J7 Google sign-in: each from MainActivity against the stand-in. */
@RunWith(EagerProvidersRunner::class)
class AuthJobsTest {
    /**
     * Order 0 makes this rule wrap the activity rule, so the backend exists before MainActivity
     * starts and outlives it.
     */
    @get:Rule(order = 0) val backend = AuthSteps.backend()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value, so it is resolved again on every access.
     */
    private val shell get() = AuthSteps.shell(rule)

    private fun waitText(text: String, substring: Boolean = false) = AuthSteps.waitForText(rule, text, substring)

    /**
     * Fields are picked by their position among editable nodes: on login 0 is email and 1 is
     * password; on sign-up 0 to 3 follow the order of the good list below.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    /**
     * Requiring a click action skips non-clickable nodes with the same text, and the first match
     * is taken if several remain.
     */
    private fun button(text: String) = rule.onAllNodes(hasText(text) and hasClickAction())[0]

    @Test fun startWithoutSessionShowsLanding() {
        // OneSignal must already be initialized at start, before any sign-in has happened.
        assertTrue(OneSignal.isInitialized)
        listOf("Skip", "Sign up free", "Continue with Google", "Continue with Apple", "Log in").forEach { rule.onNodeWithText(it).assertExists() }
        assertEquals(AppPage.AuthLanding, shell.navigation.value.page)
    }

    @Test fun landingLeadsToAppleHintLoginEulaAndGuestExplore() {
        rule.onNodeWithText("Log in").performClick()
        waitText("Forgot password?")
        // Resets to the landing on the UI thread between branches, so every option is tried from
        // the same page.
        rule.runOnUiThread { shell.navigateToAuthLanding() }
        rule.onNodeWithText("Sign up free").performClick()
        waitText("Accept and continue")
        rule.runOnUiThread { shell.navigateToAuthLanding() }
        rule.onNodeWithText("Continue with Apple").performClick()
        // The Apple option only shows a message and keeps the landing, so Skip is still there to
        // press.
        waitText("Sign in with Apple is not available on Android", substring = true)
        rule.onNodeWithText("Skip").performClick()
        // Skip enters the main flow as a guest, so awaitMain is told not to expect a loaded user.
        AuthSteps.awaitMain(rule, userLoaded = false)
        assertNull(shell.user.value)
    }

    @Test fun loginRefusesEmptyShowsWrongPasswordSendsResetAndSignsIn() {
        val seed = StubServer.seedAccount
        rule.onNodeWithText("Log in").performClick()
        rule.waitForIdle()
        // Submitting with both fields empty is refused with a message before any sign-in attempt.
        button("Log in").performClick()
        waitText("Please enter your email and password.")
        field(0).performTextInput(seed.email)
        field(1).performTextInput("wrong-pass")
        button("Log in").performClick()
        waitText("Invalid login credentials", substring = true)
        // A failed login keeps the Login page.
        assertEquals(AppPage.Login, shell.navigation.value.page)
        // The reset uses the email still in field 0; the mailbox must then hold a "recovery" mail
        // for it.
        rule.onNodeWithText("Forgot password?").performClick()
        waitText("We sent you a link to reset your password.")
        assertNotNull(StubServer.lastMail(seed.email, "recovery"))
        // Only the password is cleared; the email stays from the earlier attempt.
        field(1).performTextClearance()
        field(1).performTextInput(seed.password)
        button("Log in").performClick()
        AuthSteps.awaitMain(rule)
        assertEquals(seed.email, shell.user.value!!.email)
    }

    @Test fun legacyAccountFirstLoginMigratesThenSignsIn() {
        AuthSteps.typeLogin(rule, StubServer.legacyAccount)
        AuthSteps.awaitMain(rule)
        // The legacy account's first login must call migrate-password, checked through the request
        // log.
        assertTrue(StubServer.requestLog.any { it.startsWith("POST /api/auth/migrate-password") })
        assertEquals(StubServer.legacyAccount.name, shell.user.value!!.name)
    }

    @Test fun signUpVerifiesEmailUploadsPhotoAndEntersMain() {
        val email = "nina@besti.test"
        rule.onNodeWithText("Sign up free").performClick()
        rule.waitForIdle()
        // Before acceptance the page loads the EULA asset into a WebView, found by walking the
        // decor view; Robolectric's shadow records the last URL loaded.
        assertEquals("file:///android_asset/legal/eula.html", shadowOf(webView(rule.activity.window.decorView)!!).lastLoadedUrl)
        rule.onNodeWithText("Accept and continue").performClick()
        val good = listOf("Nina New", email, "+1 555 123 4567", "Passw0rdX")
        good.forEachIndexed { i, v -> field(i).performTextInput(v) }
        button("Sign up").assertIsEnabled()
        val bad = listOf("N" to "At least 2 characters", "nina@besti" to "Enter a valid email address",
            "0123" to "Enter a valid phone number", "password" to "At least one uppercase letter")
        // Each field in turn gets a bad value; its hint must show and the button must disable. The
        // good value is then put back, so each pair tests only its own field.
        bad.forEachIndexed { i, (value, hint) ->
            field(i).performTextClearance()
            field(i).performTextInput(value)
            rule.onNodeWithText(hint, substring = true).assertExists()
            button("Sign up").assertIsNotEnabled()
            field(i).performTextClearance()
            field(i).performTextInput(good[i])
        }
        // Scrolls first so the click lands on a displayed node.
        button("Sign up").performScrollTo().performClick()
        waitText("Verify your email")
        assertNotNull(StubServer.authAccount(email))
        // The app_users row is written asynchronously, so the test waits until exactly one row
        // exists for the email.
        AuthSteps.waitFor(rule) { StubServer.rowsWhere("app_users", "email", email).size == 1 }

        // Confirming before the link is opened is refused. Resend makes a second "signup" mail, so
        // the count is 2. Opening the last link confirms the address, and the next confirm moves
        // on to the photo step.
        button("I've confirmed my email").performClick()
        waitText("Your email is not confirmed yet.")
        button("Resend email").performClick()
        waitText("We sent the email again.")
        assertEquals(2, StubServer.mailbox.count { it.to == email && it.kind == "signup" })
        StubServer.openLink(StubServer.lastMail(email)!!.link)
        button("I've confirmed my email").performClick()
        waitText("Add a profile photo")

        rule.onNodeWithText("Pick a profile photo").performClick()
        button("Takes a photo").performClick()
        rule.waitForIdle()
        // The camera choice starts ACTION_IMAGE_CAPTURE for a result; the test answers RESULT_OK
        // with a 40x30 bitmap in the "data" extra.
        val activity = shadowOf(rule.activity)
        val request = activity.nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)))
        button("Save changes").performClick()
        AuthSteps.awaitMain(rule)
        // The storage path is keyed by the auth user's id, so the id is read from the auth
        // repository once main is reached.
        val uid = AuthSteps.container.authRepository.currentAuthUserOrNull()!!.id
        assertEquals("Nina New", shell.user.value!!.name)
        assertTrue(StubServer.storageObject(StubServer.PROFILE_BUCKET, "profiles/$uid.jpg")!!.isNotEmpty())
        // The profile_picture_url column must point at the uploaded object.
        assertTrue(StubServer.rowsWhere("app_users", "email", email).single()["profile_picture_url"].toString().contains("profiles/$uid.jpg"))
    }

    @Test fun photoStepKeepsItsPageOnSessionAndSkipEntersMain() {
        // Goes to the photo step first and stores a session afterwards: the arriving session must
        // neither leave this page nor load the user.
        rule.runOnUiThread { shell.navigateToSignUpProfileImage() }
        AuthSteps.storeSession()
        rule.waitForIdle()
        assertEquals(AppPage.SignUpProfileImage, shell.navigation.value.page)
        assertNull(shell.user.value)
        // Skip loads the session's user and enters main; the name check shows it is the seed
        // account.
        rule.onNodeWithText("Skip").performClick()
        AuthSteps.awaitMain(rule)
        assertEquals(StubServer.seedAccount.name, shell.user.value!!.name)
    }

    @Test fun googleSignInThroughBrowserRedirectEntersMain() {
        // androidx.startup runs once per Robolectric sandbox, so supabase-kt would still hold an earlier test's Application.
        Class.forName("io.github.jan.supabase.auth.SetupPlatformKt").getDeclaredField("appContext")
            .apply { isAccessible = true }.set(null, RuntimeEnvironment.getApplication())
        // The Google option starts an external activity whose data URL is the authorize endpoint.
        rule.onNodeWithText("Continue with Google").performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var url: String? = null
        // Each poll drains every started activity, so a URL found earlier is kept through the
        // elvis fallback on later polls.
        AuthSteps.waitFor(rule) {
            url = generateSequence { app.nextStartedActivity }.mapNotNull { it.data?.toString() }
                .firstOrNull { it.startsWith(StubServer.BASE_URL + "/auth/v1/authorize") } ?: url
            url != null
        }
        assertTrue(url!!.contains("provider=google"))
        // openLink plays the browser: it answers 302, and its Location is the redirect that hands
        // the session back to the app.
        val browser = StubServer.openLink(url!!)
        assertEquals(302, browser.status)
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse(browser.location))
        // The redirect reaches the running activity as a new intent, delivered on the UI thread.
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, redirect) }
        AuthSteps.awaitMain(rule)
        assertEquals(StubServer.googleAccountEmail, shell.user.value!!.email)
        // After the OAuth session the app must call reconcile-oauth.
        assertTrue(StubServer.requestLog.any { it.startsWith("POST /api/auth/reconcile-oauth") })
    }

    /**
     * Depth-first: returns the view itself if it is a WebView, else the first match among its
     * children, or null if there is none.
     */
    private fun webView(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }
}
