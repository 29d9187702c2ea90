/*
 * Checks the map's pure distance maths and imperial labels, and how
 * FavoritesRepository.fetchFavoritePlaces resolves a Supabase user id before reading favourites
 * from StubServer. The server is reset before every test. Each favourites call runs blocking and
 * is reduced to place names, so results are compared as ordered name lists.
 */
package besti.rules

import besti.harness.AuthSteps
import besti.harness.EagerProvidersRunner
import besti.harness.Harness
import besti.stubs.StubServer
import com.google.android.gms.maps.model.LatLng
import java.util.Locale
import kotlinx.coroutines.runBlocking
import me.besti.bestiapp.core.model.AppUser
import me.besti.bestiapp.ui.map.distanceMeters
import me.besti.bestiapp.ui.map.formatImperialDistance
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The map's distance rules (haversine metres, imperial labels) and FavoritesRepository's user-id resolution against the stand-in (read as a signed-out client). */
@RunWith(EagerProvidersRunner::class)
class FavoritesMapRulesTest {
    @Test fun distanceMetersIsGreatCircle() {
        val anchor = LatLng(40.7128, -74.0060)
        assertEquals(0.0, distanceMeters(anchor, anchor), 1e-9)
        // One degree of latitude is about 111,195 m on a sphere of mean Earth radius, and at 60° a
        // degree of longitude is half that.
        assertEquals(111_195.0, distanceMeters(LatLng(10.0, 20.0), LatLng(11.0, 20.0)), 1.0)   // 1° of latitude
        assertEquals(55_597.0, distanceMeters(LatLng(60.0, 10.0), LatLng(60.0, 11.0)), 2.0)    // 1° of longitude at 60°: half
        // Points 0.1° either side of the antimeridian are 0.2° apart (about 22,239 m), not the
        // long way round.
        assertEquals(22_239.0, distanceMeters(LatLng(0.0, 179.9), LatLng(0.0, -179.9)), 1.0)   // across the antimeridian
        val swiftBean = LatLng(40.715495, -74.004815)
        assertEquals(distanceMeters(anchor, swiftBean), distanceMeters(swiftBean, anchor), 1e-9)
        assertEquals(316.0, distanceMeters(anchor, swiftBean), 1.0)
    }

    @Test fun formatImperialDistanceSwitchesAtATenthOfAMile() {
        val saved = Locale.getDefault()
        // A German default locale would print a decimal comma. The expected labels use a dot, and
        // the saved locale is restored in finally.
        Locale.setDefault(Locale.GERMANY)
        try {
            assertEquals("0 ft", formatImperialDistance(0.0))
            // 100 m is 328 ft. 160.9 m is just under a tenth of a mile (160.9344 m), so it stays
            // in feet. At exactly a tenth it switches to miles with one decimal, and 20 km reads
            // 12.4 mi.
            assertEquals("328 ft", formatImperialDistance(100.0))
            assertEquals("528 ft", formatImperialDistance(160.9))
            assertEquals("0.1 mi", formatImperialDistance(160.9344))
            assertEquals("1.0 mi", formatImperialDistance(1609.344))
            assertEquals("12.4 mi", formatImperialDistance(20_000.0))
        } finally {
            Locale.setDefault(saved)
        }
    }

    private val ana = StubServer.seedAccount.userId!!
    private val anaFavorites = listOf("Swift Bean Coffee", "Battery Park Gardens")

    @Before fun setUp() = Harness.resetServer()

    private fun favorites(user: AppUser) = runBlocking { AuthSteps.container.favoritesRepository.fetchFavoritePlaces(user) }.map { it.name }

    @Test fun resolvesTheSupabaseUserId() {
        // A padded Supabase id wins over a non-UUID userId. A non-UUID supabaseUserId falls back
        // to a UUID userId, padding is trimmed, and otherwise the Firebase uid is looked up in
        // app_users.
        assertEquals(anaFavorites, favorites(AppUser(userId = "firebase-uid-x", supabaseUserId = " $ana ")))
        assertEquals(anaFavorites, favorites(AppUser(userId = ana, supabaseUserId = "not-a-uuid")))
        assertEquals(anaFavorites, favorites(AppUser(userId = " $ana ", supabaseUserId = "")))
        StubServer.insertRow("app_users", mapOf("firebase_uid" to "fbAna", "supabase_user_id" to ana, "email" to "ana2@besti.test"))
        assertEquals(anaFavorites, favorites(AppUser(userId = "fbAna")))
    }

    @Test fun unresolvableUsersHaveNoFavorites() {
        // An unlinked legacy account, an unknown uid and a blank id all resolve to an empty list
        // rather than failing.
        assertEquals(emptyList<String>(), favorites(AppUser(userId = StubServer.legacyAccount.firebaseUid)))
        assertEquals(emptyList<String>(), favorites(AppUser(userId = "no-such-firebase-uid")))
        assertEquals(emptyList<String>(), favorites(AppUser(userId = "  ")))
    }
}
