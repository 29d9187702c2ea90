/*
 * Covers Explore: getting the location anchor through the permission prompt and following it on
 * resume, the no-fix timeout, the paged list and its search, refresh and error, the bottom-bar
 * tabs, the "+" button for guests and signed-in users, and liking from a row. Expected lists are
 * read from the same PlacesViewModel instance the screen uses, and request counts from
 * StubServer's log, so each check ties what is shown to what was asked of the server.
 */
package besti.jobs

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import besti.harness.AuthSteps
import besti.harness.EagerProvidersRunner
import besti.harness.Harness
import besti.stubs.StubServer
import java.net.URL
import java.time.Duration
import me.besti.bestiapp.MainActivity
import me.besti.bestiapp.core.navigation.AppPage
import me.besti.bestiapp.core.navigation.MainTab
import me.besti.bestiapp.core.navigation.NavigationFlow
import me.besti.bestiapp.ui.places.PlacesViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Explore jobs J3, J9–J11 from MainActivity with the stand-in. */
@RunWith(EagerProvidersRunner::class)
class ExploreJobsTest {
    @get:Rule(order = 0) val backend = AuthSteps.backend(signedIn = null)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val shell get() = AuthSteps.shell(rule)
    /**
     * ViewModelProvider on the activity returns the activity-scoped PlacesViewModel, the one the
     * screen renders.
     */
    private val places get() = ViewModelProvider(rule.activity)[PlacesViewModel::class.java].ui.value.places
    /**
     * Log entries read "METHOD path", so this keeps the place searches.
     */
    private fun searches() = StubServer.requestLog.filter { it.startsWith("GET /api/places/search") }
    private fun waitText(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Matches exact names in exact order.
     */
    private fun waitPlaces(vararg names: String) = rule.waitUntil(20_000) { places.map { it.name } == names.toList() }

    private val seedNames = listOf("Swift Bean Coffee", "Bagel Corner", "Nonna Rosa Pizza")

    @Test fun locationAnchor() {
        // Denied before Skip so Explore has to ask for the permission.
        Harness.denyLocationPermission()
        rule.onNodeWithText("Skip").performClick()
        waitText("Besti needs location permission to show places near you.")
        // Robolectric records the last permission request; the test answers it through
        // onRequestPermissionsResult with every permission granted.
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)
        Harness.grantLocationPermission()
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        waitText("Swift Bean Coffee")
        // Back in the app after the device moved: the anchor follows.
        Harness.setDeviceLocation(39.9496, -75.1503)
        // The stop-and-resume cycle makes the app take the new device location; only one place
        // lies near it.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitPlaces("Liberty Bell Cheesesteaks")
    }

    @Test fun noFixShowsItsMessage() {
        Harness.clearDeviceLocation()
        rule.onNodeWithText("Skip").performClick()
        val message = "We couldn't get your location yet. Check that location is turned on."
        // The fresh-fix request times out after 3.5 s of main-looper time.
        rule.waitUntil(20_000) {
            // Each poll advances the main looper 500 ms, so the 3.5 s timeout fires after about 7
            // polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            rule.onAllNodes(hasText(message)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test fun exploreList() {
        rule.onNodeWithText("Skip").performClick()
        waitText("Swift Bean Coffee")
        // The server's order, as the stand-in ranks it for the app's own request.
        val served = Regex("\"name\":\"([^\"]+)\"").findAll(URL(StubServer.BASE_URL + searches().single().substringAfter(' ')).readText())
            .map { it.groupValues[1] }.toList()
        // The test replays the app's own search path (after the space) and pulls names out with a
        // regex: 14 results, the seed names first.
        assertEquals(14, served.size)
        assertEquals(seedNames, served.take(3))
        // Two searches are logged by now.
        val requests = searches().size // the app's one and the test's own
        // The first page shows 10 places, and a guest sees no Like buttons.
        assertEquals(served.take(10), places.map { it.name })
        rule.onAllNodesWithContentDescription("Like").assertCountEquals(0)
        // Past the first page: the rest comes from the cached ranking.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(10)
        rule.waitUntil(20_000) { places.size == 14 }
        assertEquals(served, places.map { it.name })
        assertEquals(requests, searches().size)
        // Typing narrows after the debounce.
        rule.onNode(hasSetTextAction()).performTextInput("ramen")
        waitPlaces("Hudson Ramen House")
        // After the debounce the query goes to the server as q=ramen.
        assertTrue(searches().last().contains("q=ramen"))
        // Pull to refresh reloads; a failing server shows its error.
        StubServer.failNextSearch()
        rule.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
        waitText("HTTP 500")
        rule.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
        waitPlaces("Hudson Ramen House")
        assertEquals(requests + 3, searches().size)
        rule.onNodeWithText("Hudson Ramen House").performClick()
        rule.waitUntil(10_000) { shell.navigation.value.page == AppPage.ViewPlace }
        // The row opens its place by id.
        assertEquals("a0000000-0000-4000-8000-000000000003", shell.navigation.value.place?.id)
    }

    @Test fun bottomBar() {
        rule.onNodeWithText("Skip").performClick()
        rule.waitForIdle()
        // Each label must select its tab and page; Explore's page is Places.
        for ((label, tab, page) in listOf(
            Triple("Favorites", MainTab.Favorites, AppPage.Favorites),
            Triple("Map", MainTab.Map, AppPage.Map),
            Triple("Profile", MainTab.Profile, AppPage.Profile),
            Triple("Explore", MainTab.Explore, AppPage.Places),
        )) {
            rule.onNodeWithText(label).performClick()
            rule.waitForIdle()
            assertEquals(tab to page, shell.navigation.value.let { it.selectedTab to it.page })
        }
        // For a guest, "+" leads to the auth landing in the Auth flow.
        addButton().performClick()
        rule.waitUntil(10_000) { shell.navigation.value.page == AppPage.AuthLanding }
        assertEquals(NavigationFlow.Auth, shell.navigation.value.flow)
    }

    /**
     * hasText("", substring = true) matches any node with text, so negating it and the same for
     * content description leaves the Favorites tab's only clickable sibling with neither: the "+"
     * button.
     */
    private fun addButton() = rule.onNodeWithText("Favorites").onParent().onChildren()
        .filterToOne(hasClickAction() and !hasText("", substring = true) and !hasContentDescription("", substring = true))

    @Test fun favouriteFromRow() {
        AuthSteps.storeSession()
        AuthSteps.awaitMain(rule)
        waitText("Bagel Corner")
        val id = "a0000000-0000-4000-8000-000000000010"
        fun favourites() = StubServer.rowsWhere("user_favorite_merchants", "merchant_id", id)
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Bagel Corner"))
        // Scoping to the row's ancestor picks that row's heart; Like adds a favourite row and
        // Unlike removes it.
        rule.onNode(hasContentDescription("Like") and hasAnyAncestor(hasText("Bagel Corner"))).performClick()
        rule.waitUntil(10_000) { favourites().size == 1 }
        rule.onNode(hasContentDescription("Unlike") and hasAnyAncestor(hasText("Bagel Corner"))).performClick()
        rule.waitUntil(10_000) { favourites().isEmpty() }
        // J3 with a user loaded: "+" opens the add-place instructions.
        addButton().performClick()
        rule.waitUntil(10_000) { shell.navigation.value.page == AppPage.AddPlaceInstructions }
    }
}
