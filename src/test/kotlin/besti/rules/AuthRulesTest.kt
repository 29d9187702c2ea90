/*
 * Checks the sign-up form's field validation and how ShellViewModel turns session status changes
 * into pages, using the backend supplied by AuthSteps and Robolectric's main looper. The form test
 * sets one field at a time through small local helpers and reads back the matching flag. The
 * routing test drives the shell through navigation calls and pushed session statuses. It drains
 * the main looper before each assertion, because the view model applies its updates there. Where a
 * change depends on a network answer from another thread, the test polls with await instead.
 */
package besti.rules

import android.os.Looper
import besti.harness.AuthSteps
import besti.harness.EagerProvidersRunner
import io.github.jan.supabase.annotations.SupabaseInternal
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.runBlocking
import me.besti.bestiapp.core.navigation.AppPage
import me.besti.bestiapp.core.navigation.NavigationFlow
import me.besti.bestiapp.ui.auth.SignUpFormViewModel
import me.besti.bestiapp.ui.auth.SignUpPasswordRequirement
import me.besti.bestiapp.ui.shell.ShellViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The rules the auth jobs rest on: the sign-up form's field rules and the shell's routing of session statuses by page. */
@RunWith(EagerProvidersRunner::class)
class AuthRulesTest {
    /**
     * The rule supplies the backend for each test, and every object under test is built from
     * AuthSteps.container.
     */
    @get:Rule val backend = AuthSteps.backend()

    @Test fun signUpFieldRules() {
        val f = SignUpFormViewModel(AuthSteps.container.authRepository)
        fun name(v: String) = f.setName(v).let { f.isValidName }
        fun email(v: String) = f.setEmail(v).let { f.isValidEmail }
        fun phone(v: String) = f.setPhone(v).let { f.isValidPhone }
        // Sets the password, then returns every requirement the form reports as unmet, in enum
        // order, so an empty list means the password passes all of them.
        fun unmet(v: String) = f.setPassword(v).let { SignUpPasswordRequirement.entries.filterNot(f::meetsRequirement) }

        // " A " has three raw characters but is rejected while the two-character "Al" passes, so
        // the name check does not count surrounding spaces.
        assertFalse(name(" A "))
        assertTrue(name("Al"))
        assertFalse(email("ana@besti"))
        assertFalse(email("ana besti@x.io"))
        assertTrue(email(" ana.r+1@besti.test "))
        // The phone checks show that a leading plus is required, that a plus later in the string
        // fails, and that sixteen digits after the plus is too many.
        assertTrue(phone("+44 20 7946 0000"))
        assertFalse(phone("020 7946 0000"))
        assertFalse(phone("+1234567890123456"))
        assertFalse(phone("12+345"))
        // Each password misses exactly one rule; for example "Pass0rd" has only seven characters,
        // so MinLength is the only unmet requirement.
        assertEquals(listOf(SignUpPasswordRequirement.MinLength), unmet("Pass0rd"))
        assertEquals(listOf(SignUpPasswordRequirement.Uppercase), unmet("passw0rdx"))
        assertEquals(listOf(SignUpPasswordRequirement.Number), unmet("Passwordx"))
        // The form is invalid here because the last phone set was "12+345". After a valid phone it
        // is still invalid, because the last password "Passwordx" lacks a number.
        assertFalse(f.isFormValid)
        f.setPhone("+1 555 123 4567")
        assertFalse(f.isFormValid)
        f.setPassword("Passw0rdx")
        assertTrue(f.isFormValid)
    }

    @OptIn(SupabaseInternal::class)
    @Test fun sessionStatusesRouteByPage() {
        val c = AuthSteps.container
        val auth = c.supabase.auth
        val shell = ShellViewModel(c.authRepository, c.oneSignalManager)
        fun page() = shell.navigation.value.page
        // The shell only settles on AuthLanding once its auth gate completes, so the test waits
        // for that flag before reading the page.
        await { shell.authGateComplete.value }
        assertEquals(AppPage.AuthLanding, page())

        // A sign-up in flight on the form: signed out moves on to verification, which then stays put.
        shell.navigateToSignUpForm()
        shell.markPendingSignUpEmailVerification()
        auth.setSessionStatus(SessionStatus.NotAuthenticated(isSignOut = true))
        await { page() == AppPage.EmailVerification }
        // A second signed-out status without isSignOut must leave verification in place, so the
        // looper is drained once and the page is asserted unchanged rather than awaited.
        auth.setSessionStatus(SessionStatus.NotAuthenticated(isSignOut = false))
        idle()
        assertEquals(AppPage.EmailVerification, page())

        // Sign-up answering an unconfirmed session: from the form to verification, no user loaded, not Main.
        shell.navigateToSignUpForm()
        // signUpWithEmail answers from the backend on another thread, so the move to verification
        // is awaited rather than asserted after a single drain.
        runBlocking { c.authRepository.signUpWithEmail("rita@besti.test", "Passw0rdx", "Rita Ro", "+15551234567") }
        await { page() == AppPage.EmailVerification }
        assertEquals(NavigationFlow.Auth, shell.navigation.value.flow)
        assertNull(shell.user.value)

        // A guest keeps Explore when signed out.
        shell.skipGuestExplore()
        auth.setSessionStatus(SessionStatus.NotAuthenticated(isSignOut = true))
        idle()
        // After skipGuestExplore, a sign-out keeps the Main flow on Places instead of returning to
        // the auth pages.
        assertEquals(NavigationFlow.Main, shell.navigation.value.flow)
        assertEquals(AppPage.Places, page())
    }

    /**
     * Runs every task currently queued on Robolectric's main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [cond] holds (network calls answer on other threads). */
    private fun await(cond: () -> Boolean) {
        // The condition is checked after each drain, with 10 ms sleeps so other threads can
        // answer. After 15 seconds, error throws IllegalStateException and the test fails.
        val end = System.currentTimeMillis() + 15_000
        do {
            idle()
            if (cond()) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        error("condition not met in time")
    }
}
