/*
 * Covers the Favorites tab and the Map tab from a guest start. Favorites shows a log-in prompt to
 * guests, then the seed user's saved places, and supports unliking from the list or the place
 * detail down to the empty message. The map must show one marker per ranked place, centred on the
 * anchor, and a tapped pin opens its place. Without a location it centres on the default and shows
 * no markers. ShadowGoogleMap exposes the map and its markers, and waits idle the main looper
 * because the map's ready callback is posted there.
 */
package besti.jobs

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import besti.harness.AuthSteps
import besti.harness.EagerProvidersRunner
import besti.harness.Harness
import besti.stubs.ShadowGoogleMap
import besti.stubs.ShadowMarker
import besti.stubs.StubServer
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.model.LatLng
import me.besti.bestiapp.MainActivity
import me.besti.bestiapp.core.navigation.AppPage
import me.besti.bestiapp.ui.places.DefaultExploreMapCenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

/** J22 Favorites and J23 Map from MainActivity with the stand-in (map: the renderer stand-in in stubs/host). */
@RunWith(EagerProvidersRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FavoritesMapJobsTest {
    @get:Rule(order = 0) val backend = AuthSteps.backend(signedIn = null)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val shell get() = AuthSteps.shell(rule)
    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitShown(text: String) = rule.waitUntil(20_000) { shown(text) }
    /**
     * Unclipped bounds in root let row order be compared even when a row is partly off screen.
     */
    private fun top(text: String) = rule.onNodeWithText(text).getUnclippedBoundsInRoot().top
    private fun tab(label: String) = rule.onNode(hasText(label) and hasClickAction()).performClick()
    /** Waits with the main looper idled: the map's ready callback is posted there, as on a device. */
    private fun await(cond: () -> Boolean) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    /**
     * Null until a map is shown in the activity's view tree.
     */
    private fun shownMap() = ShadowGoogleMap.shownIn(rule.activity.window.decorView)
    private fun guest() {
        rule.onNodeWithText("Skip").performClick()
        AuthSteps.awaitMain(rule, userLoaded = false)
    }

    @Test fun favorites() {
        guest()
        tab("Favorites")
        // A guest gets a log-in prompt; after logging in, the list shows Swift Bean Coffee above
        // Battery Park Gardens.
        waitShown("Log in to see the places you saved as favorites.")
        AuthSteps.logIn(rule)
        tab("Favorites")
        waitShown("Battery Park Gardens")
        assertTrue(top("Swift Bean Coffee") < top("Battery Park Gardens"))

        // Unliking the first row removes it, leaving one favourite row for the seed user.
        rule.onAllNodesWithContentDescription("Unlike")[0].performClick()
        rule.waitUntil(20_000) { !shown("Swift Bean Coffee") }
        assertEquals(1, StubServer.rowsWhere("user_favorite_merchants", "user_id", StubServer.seedAccount.userId!!).size)

        rule.onNodeWithText("Battery Park Gardens").performClick()
        rule.waitUntil(10_000) { shell.navigation.value.page == AppPage.ViewPlace }
        assertEquals("Battery Park Gardens", shell.navigation.value.place?.name)

        rule.runOnUiThread { shell.dismissPlaceDetail() }
        // After the detail is dismissed one heart remains; removing it shows the empty message.
        rule.onNodeWithContentDescription("Unlike").performClick()
        waitShown("No favorites yet. Tap the heart on a place to save it here.")
    }

    @Test fun map() {
        guest()
        tab("Map")
        // Every seed merchant but the Philadelphia one is in the anchor's area: more than one page (10), so warmed.
        await { shownMap()?.markers?.size == 14 }
        val map = shownMap()!!
        // The camera is centred on the harness anchor.
        assertEquals(LatLng(Harness.ANCHOR_LAT, Harness.ANCHOR_LNG), map.camera?.target)
        val pin = map.markers.first { it.title == "Swift Bean Coffee" }
        assertEquals(LatLng(40.715495, -74.004815), pin.position)
        // The pin's icon descriptor must wrap a Bitmap.
        assertTrue(ObjectWrapper.unwrap<Any?>(Shadow.extract<ShadowMarker>(pin).options.icon!!.zza()) is Bitmap)

        rule.onNodeWithContentDescription("Distance debug").performClick()
        // The debug overlay reports the same 14 ranked places and markers.
        rule.onNodeWithText("places: ranked=14 markers=14", substring = true).assertExists()

        // The tap runs on the UI thread and opens the pin's place.
        rule.runOnUiThread { map.tap(pin) }
        rule.waitUntil(10_000) { shell.navigation.value.page == AppPage.ViewPlace }
        assertEquals("Swift Bean Coffee", shell.navigation.value.place?.name)
    }

    @Test fun mapWithoutAnchorCentresOnTheDefault() {
        // Without permission there is no anchor, so the camera uses DefaultExploreMapCenter. Even
        // after a search with lat=32.7157 is logged, no markers are shown.
        Harness.denyLocationPermission()
        guest()
        tab("Map")
        await { shownMap()?.camera != null }
        assertEquals(DefaultExploreMapCenter.latLng, shownMap()!!.camera!!.target)
        await { StubServer.requestLog.any { it.startsWith("GET /api/places/search") && "lat=32.7157" in it } }
        assertEquals(0, shownMap()!!.markers.size)
    }
}
