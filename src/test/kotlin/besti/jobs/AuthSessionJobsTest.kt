package besti.jobs

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import besti.harness.AuthSteps
import besti.harness.EagerProvidersRunner
import besti.stubs.StubServer
import com.onesignal.OneSignal
import com.onesignal.user.internal.subscriptions.SubscriptionModelStore
import com.onesignal.user.internal.subscriptions.SubscriptionType
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking
import me.besti.bestiapp.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J1/J2: a stored session opens Main/Explore with the user and OneSignal linked; a sign-out status goes back to the landing. */
@RunWith(EagerProvidersRunner::class)
class AuthSessionJobsTest {
    @get:Rule(order = 0) val backend = AuthSteps.backend(signedIn = StubServer.seedAccount)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun storedSessionOpensExploreAndSignOutReturnsToLanding() {
        AuthSteps.awaitMain(rule)
        val seed = StubServer.seedAccount
        assertEquals(seed.name, AuthSteps.shell(rule).user.value!!.name)
        assertEquals(seed.userId, OneSignal.User.externalId)
        val emails = OneSignal.services.getService(SubscriptionModelStore::class.java).list()
            .filter { it.type == SubscriptionType.EMAIL }.map { it.address }
        println("PROBE emails=$emails")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var i: android.content.Intent?
        while (app.nextStartedActivity.also { i = it } != null) println("PROBE started=$i ${i?.component}")
        println("PROBE canRequest=${OneSignal.Notifications.canRequestPermission} perm=${OneSignal.Notifications.permission}")

        runBlocking { AuthSteps.container.supabase.auth.signOut() }
        AuthSteps.waitForText(rule, "Sign up free")
        assertEquals("", OneSignal.User.externalId)
    }
}
