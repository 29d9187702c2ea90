/*
 * Starts MainActivity with the seed account's session already stored, checks that main opens with
 * the user loaded and OneSignal linked to that user's id and email, and then drives auth changes
 * through the Supabase client directly. A token refresh while on Profile must re-read the user row
 * without moving the page, and a sign-out must bring back the landing and clear OneSignal's
 * external id.
 */
package besti.jobs

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import besti.harness.AuthSteps
import besti.harness.EagerProvidersRunner
import besti.stubs.StubServer
import com.onesignal.OneSignal
import com.onesignal.user.internal.subscriptions.SubscriptionModelStore
import com.onesignal.user.internal.subscriptions.SubscriptionType
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking
import me.besti.bestiapp.MainActivity
import me.besti.bestiapp.core.navigation.AppPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** J1/J2: a stored session opens Main/Explore with the user loaded and OneSignal linked, a refresh keeps the page; a signed-out status goes back to the landing. */
@RunWith(EagerProvidersRunner::class)
class AuthSessionJobsTest {
    /**
     * signedIn seeds a session for the seed account before the activity starts, so no login UI is
     * used.
     */
    @get:Rule(order = 0) val backend = AuthSteps.backend(signedIn = StubServer.seedAccount)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun storedSessionOpensExploreAndSignOutReturnsToLanding() {
        AuthSteps.awaitMain(rule)
        val seed = StubServer.seedAccount
        assertEquals(seed.name, AuthSteps.shell(rule).user.value!!.name)
        assertEquals(seed.userId, OneSignal.User.externalId)
        // Reads OneSignal's internal subscription store to find an email subscription for the seed
        // address.
        val subscriptions = OneSignal.services.getService(SubscriptionModelStore::class.java).list()
        assertTrue(subscriptions.any { it.type == SubscriptionType.EMAIL && it.address == seed.email })

        // A token refresh on another page keeps that page.
        rule.onNode(hasText("Profile") and hasClickAction()).performClick()
        AuthSteps.waitForText(rule, "Save changes")
        // Counts reads of the user row by supabase_user_id; the count taken before the refresh
        // lets the wait spot the read the refresh triggers.
        fun userReads() = StubServer.requestLog.count { it.startsWith("GET /rest/v1/app_users") && "supabase_user_id=eq" in it }
        val reads = userReads()
        runBlocking { AuthSteps.container.supabase.auth.refreshCurrentSession() }
        AuthSteps.waitFor(rule) { userReads() > reads }
        // After the re-read, idles ten rounds with 50 ms sleeps so any late navigation would have
        // happened before the page is checked.
        repeat(10) { rule.waitForIdle(); Thread.sleep(50) }
        assertEquals(AppPage.Profile, AuthSteps.shell(rule).navigation.value.page)

        runBlocking { AuthSteps.container.supabase.auth.signOut() }
        AuthSteps.waitForText(rule, "Sign up free")
        // Once signed out, OneSignal's external id reads as the empty string.
        assertEquals("", OneSignal.User.externalId)
    }
}
