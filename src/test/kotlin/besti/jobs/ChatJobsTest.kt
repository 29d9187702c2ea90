/*
 * Exercises the chat sheet opened from Explore: what each request carries (access token, lat and
 * lng, earlier turns), how the reply links places in pink and gives each a card, clearing and
 * closing, and the error messages for a guest, an admin-only chat and a missing location, plus a
 * retry after token expiry. Requests are captured in StubAppApi.chatRequests and read under
 * StubServer.lock. The reply is also held back while that lock is held, so a test can pause the
 * server mid-reply. A fixed screen size keeps the sheet's layout the same on every run.
 */
package besti.jobs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import besti.harness.AuthSteps
import besti.harness.EagerProvidersRunner
import besti.harness.Harness
import besti.stubs.StubAppApi
import besti.stubs.StubServer
import io.github.jan.supabase.auth.auth
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import me.besti.bestiapp.MainActivity
import me.besti.bestiapp.core.navigation.AppPage
import me.besti.bestiapp.ui.theme.BestiSwiftPink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** J12: the places chat sheet from MainActivity with the stand-in's chat. */
@RunWith(EagerProvidersRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatJobsTest {
    /**
     * With no stored session every test starts on the landing; tests that need a user call signIn.
     */
    @get:Rule(order = 0) val backend = AuthSteps.backend(signedIn = null)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val shell get() = AuthSteps.shell(rule)
    /**
     * Copies the list under the lock so the server cannot append during the copy; each pair is the
     * request's token, nullable, and its JSON body.
     */
    private fun chatRequests(): List<Pair<String?, JsonObject>> = synchronized(StubServer.lock) { StubAppApi.chatRequests.toList() }
    private fun waitText(text: String, substring: Boolean = false) =
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun signIn() {
        // Stores a session, then waits for main with the user loaded.
        AuthSteps.storeSession()
        AuthSteps.awaitMain(rule)
    }

    private fun openChat() {
        rule.onNodeWithContentDescription("Open chat").performClick()
        waitText("Ask Besti")
    }

    /** The sheet's field (the Explore search field keeps its "Search" placeholder). */
    private fun type(text: String) = rule.onNode(hasSetTextAction() and !hasText("Search")).performTextInput(text)

    private fun send(text: String) {
        type(text)
        // The arrow button sends what was typed.
        rule.onNodeWithText("→").performClick()
    }

    /** (linked text, place id) of the place links in the text [node] shows, checking each is pink. */
    private fun links(node: SemanticsNodeInteraction): List<Pair<String, String>> {
        // Takes the first AnnotatedString from the node's Text semantics.
        val text = node.fetchSemanticsNode().config[SemanticsProperties.Text].first()
        // Ranges of the spans coloured BestiSwiftPink.
        val pink = text.spanStyles.filter { it.item.color == BestiSwiftPink }.map { it.start until it.end }
        return text.getStringAnnotations("place_link", 0, text.length).map {
            // The link's range must equal one pink span's range exactly, since the list holds
            // whole IntRanges.
            assertTrue(it.start until it.end in pink)
            // Keeps the annotation item's last two characters, e.g. an id ending "0007" gives
            // "07".
            text.substring(it.start, it.end) to it.item.takeLast(2)
        }
    }

    private fun awaitOpened(id: String) {
        rule.waitUntil(10_000) { shell.navigation.value.page == AppPage.ViewPlace }
        // The opened place must be the expected one, located at the harness anchor; the detail is
        // then dismissed and the chat reopened for the next step.
        val place = shell.navigation.value.place!!
        assertEquals(id, place.id)
        assertEquals(listOf(Harness.ANCHOR_LAT, Harness.ANCHOR_LNG), place.location)
        rule.runOnUiThread { shell.dismissPlaceDetail() }
        openChat()
    }

    @Test fun chatSheet() {
        signIn()
        openChat()
        // The stand-in holds the reply while the test holds its lock: the typing bubble shows.
        synchronized(StubServer.lock) {
            send("ramen, pizza, coffee or tacos")
            // While the lock is held the reply cannot arrive, so the typing bubble must be
            // visible; leaving the block lets the reply finish.
            waitText("Typing…")
        }
        waitText("I'd suggest", substring = true)
        // Exactly one request so far; its token must be the client's current access token.
        val (token, body) = chatRequests().single()
        assertEquals(AuthSteps.container.supabase.auth.currentAccessTokenOrNull(), token)
        assertEquals(Harness.ANCHOR_LAT, body["lat"]!!.jsonPrimitive.double, 1e-6)
        assertEquals(Harness.ANCHOR_LNG, body["lng"]!!.jsonPrimitive.double, 1e-6)
        // A first message has no earlier turns, so the body carries no history key.
        assertTrue("history" !in body)
        // Named places are linked in pink, the others come on the "also" line, every place has a card.
        assertEquals(listOf("Swift Bean Coffee" to "01", "Nonna Rosa Pizza" to "02", "Hudson Ramen House" to "03"), links(rule.onNode(hasText("I'd suggest", substring = true))))
        assertEquals(listOf("Bagel Corner" to "10", "Seaport Brunch Club" to "13", "Taqueria Canal" to "07"), links(rule.onNodeWithText("Also: Bagel Corner, Seaport Brunch Club and Taqueria Canal")))
        // The card for the "07" link opens that same place.
        rule.onNode(hasClickAction() and hasText("Taqueria Canal")).performScrollTo().performClick()
        awaitOpened("a0000000-0000-4000-8000-000000000007")
        // A follow-up carries the earlier turns.
        send("any cheaper?")
        // Waits for the second request and for text containing the follow-up in quotes.
        rule.waitUntil(20_000) { chatRequests().size == 2 && rule.onAllNodes(hasText("\"any cheaper?\"", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // History holds the first user turn and the assistant's reply, in that order.
        val history = chatRequests()[1].second["history"] as JsonArray
        assertEquals(listOf("user", "assistant"), history.map { it.jsonObject["role"]!!.jsonPrimitive.content })
        assertEquals("ramen, pizza, coffee or tacos", history[0].jsonObject["content"]!!.jsonPrimitive.content)
        // Clear brings back the greeting, and closing removes the sheet's title.
        rule.onNodeWithText("Clear").performClick()
        waitText("Hi! Tell me what you're looking for and I'll suggest places nearby.")
        rule.onNodeWithContentDescription("Close chat").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Ask Besti")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun guestIsAskedToSignInAndEmptyCannotBeSent() {
        rule.onNodeWithText("Skip").performClick()
        openChat()
        // Whitespace alone keeps send disabled; typing appends, so "pizza" follows the spaces and
        // enables it.
        type("   ")
        rule.onNodeWithText("→").assertIsNotEnabled()
        type("pizza")
        rule.onNodeWithText("→").performClick()
        waitText("Please sign in to use the chat.")
        // A guest gets the sign-in message and no request is made.
        assertTrue(chatRequests().isEmpty())
    }

    @Test fun expiredTokenIsRefreshedAndRetriedOnce() {
        signIn()
        openChat()
        // The first request is refused, and the app refreshes and retries once: two requests with
        // different tokens.
        StubServer.expireAccessTokens()
        send("pizza")
        waitText("I'd suggest", substring = true)
        val tokens = chatRequests().map { it.first }
        assertEquals(2, tokens.size)
        assertNotEquals(tokens[0], tokens[1])
    }

    @Test fun adminOnlyShowsItsMessage() {
        signIn()
        // Set before the chat opens so the first reply already answers as admin-only.
        StubAppApi.chatAdminOnly = true
        openChat()
        send("pizza")
        waitText("The chat is only available to admins.")
    }

    @Test fun noLocationShowsItsMessage() {
        signIn()
        // Permission taken away while the app was in the background: no anchor on return.
        Harness.denyLocationPermission()
        // A STARTED-then-RESUMED cycle makes the app re-read the denied permission on resume and
        // drop the anchor.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        openChat()
        send("pizza")
        waitText("Your location is needed to answer this.")
        // The request is still sent, but without lat.
        assertTrue(chatRequests().single().second["lat"] == null)
    }
}
