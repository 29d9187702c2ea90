/*
 * Runs PlaceSearchRepository and PlacesViewModel against StubServer, counting search requests in
 * its request log to show which calls reach the network. Each test resets the server first, and
 * the repository is built lazily from the shared container. Explore pages are windows over one
 * ranked fetch cached under its query and centre, so later pages and repeats are served from
 * memory. Both view model tests poll the UI state while draining the main looper.
 */
package besti.rules

import android.os.Looper
import besti.harness.AuthSteps
import besti.harness.EagerProvidersRunner
import besti.harness.Harness
import besti.harness.Harness.ANCHOR_LAT
import besti.harness.Harness.ANCHOR_LNG
import besti.stubs.StubAppApi
import besti.stubs.StubServer
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonPrimitive
import me.besti.bestiapp.data.places.PlaceSearchRepository
import me.besti.bestiapp.ui.places.PlacesUiState
import me.besti.bestiapp.ui.places.PlacesViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** PlaceSearchRepository's paging cache and search URL, PlacesViewModel's paging, against the stand-in. */
@RunWith(EagerProvidersRunner::class)
class ExploreRulesTest {
    @Before fun setUp() = Harness.resetServer()

    private val repo by lazy { PlaceSearchRepository(AuthSteps.container.supabase) }
    /**
     * Only search GETs are counted, so other traffic does not affect the request totals.
     */
    private fun searches() = StubServer.requestLog.filter { it.startsWith("GET /api/places/search") }
    /**
     * Every explore page is requested with a page size of 10 and reduced to place names.
     */
    private fun page(q: String, p: Int, lat: Double = ANCHOR_LAT, lng: Double = ANCHOR_LNG) =
        runBlocking { repo.fetchExploreIosStylePage(q, p, 10, lat, lng) }.map { it.name }

    @Test fun pagesAreWindowsOfOneFetchUnderItsCacheKey() {
        val first = page("", 1)
        val second = page("", 2)
        // The seeded data yields 14 ranked hits, so page 1 holds 10 and page 2 holds the remaining
        // 4.
        assertEquals(listOf(10, 4), listOf(first.size, second.size))
        assertEquals(14, (first + second).distinct().size)
        assertEquals(14, repo.exploreRankedTotalHits())
        assertTrue(page("", 3).isEmpty())
        // A whitespace-only query reads the same cache key as the empty one and returns the
        // identical slice.
        assertEquals(second, page("  ", 2))
        // Another query or centre is another key: no slice and no request.
        assertTrue(page("pizza", 2).isEmpty())
        assertTrue(page("", 2, lat = ANCHOR_LAT + 0.01).isEmpty())
        // Without a usable centre nothing is fetched.
        assertTrue(page("", 1, 0.0, 0.0).isEmpty())
        // A single request in total shows that later pages, the repeat and the rejected keys never
        // reached the server.
        assertEquals(1, searches().size)
    }

    @Test fun anOlderFirstPageFinishingLastDoesNotReplaceTheCache() = runBlocking {
        val release = CountDownLatch(1)
        // The latch makes the server hold the "coffee" search until released. heldSearches reports
        // when it has arrived.
        StubAppApi.searchHolds["coffee"] = release
        val older = async(Dispatchers.IO) { repo.fetchExploreIosStylePage("coffee", 1, 10, ANCHOR_LAT, ANCHOR_LNG) }
        withTimeout(10_000) { while ("coffee" !in StubAppApi.heldSearches) delay(10) }
        // While the older search is held, a newer first page completes and fills the cache.
        assertEquals(10, page("", 1).size)
        release.countDown()
        // The older search finishes last with 3 results. The empty query's page 2 and its total of
        // 14 are unchanged afterwards.
        assertEquals(3, older.await().size)
        assertEquals(4, page("", 2).size)
        assertEquals(14, repo.exploreRankedTotalHits())
    }

    @Test fun searchUrlCarriesOnlyUsableParameters() {
        runBlocking {
            // The query is trimmed and form-encoded, with é and & escaped. A null or 0,0 centre
            // leaves out lat and lng, coordinates carry eight decimals, and distanceKm 50.0 is
            // always appended.
            repo.fetchRankedPlaces("café & bar", null, null)
            repo.fetchRankedPlaces("x", 0.0, 0.0)
            repo.fetchRankedPlaces(" tacos ", ANCHOR_LAT, ANCHOR_LNG)
        }
        assertEquals(
            listOf(
                "GET /api/places/search?q=caf%C3%A9+%26+bar&distanceKm=50.0",
                "GET /api/places/search?q=x&distanceKm=50.0",
                "GET /api/places/search?q=tacos&lat=40.71280000&lng=-74.00600000&distanceKm=50.0",
            ),
            searches(),
        )
    }

    private fun viewModel() = PlacesViewModel(repo, AuthSteps.container.favoritesRepository)

    /**
     * Polls the UI state, draining the main looper between checks, and fails with the last state
     * after 20 seconds.
     */
    private fun PlacesViewModel.await(cond: (PlacesUiState) -> Boolean): PlacesUiState {
        val end = System.currentTimeMillis() + 20_000
        while (!cond(ui.value)) {
            check(System.currentTimeMillis() < end) { "timed out at ${ui.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return ui.value
    }

    @Test fun viewModelPagesUntilTheRankedTotal() {
        val vm = viewModel()
        vm.refresh(ANCHOR_LAT, ANCHOR_LNG)
        // The first refresh shows 10 places and reports more to load.
        assertTrue(vm.await { !it.isLoading && it.places.isNotEmpty() }.run { places.size == 10 && hasMore })
        vm.loadMoreExplore()
        val done = vm.await { it.places.size == 14 && !it.isLoadingMore }
        assertFalse(done.hasMore)
        assertEquals(14, done.places.mapNotNull { it.id }.distinct().size)
        // Once hasMore is false, another loadMoreExplore leaves the state identical and sends no
        // request.
        vm.loadMoreExplore()
        assertEquals(done, vm.ui.value)
        assertEquals(1, searches().size)
    }

    @Test fun viewModelDropsRepeatedIds() {
        val original = StubServer.rowsWhere("merchants", "id", "a0000000-0000-4000-8000-000000000001").single()
        // The copy's id differs only in letter case, so the first page shows 9 places. That is 9
        // distinct ids when compared in lower case, with hasMore still true.
        StubServer.insertRow("merchants", original + ("id" to JsonPrimitive("A0000000-0000-4000-8000-000000000001")))
        val vm = viewModel()
        vm.refresh(ANCHOR_LAT, ANCHOR_LNG)
        val first = vm.await { !it.isLoading && it.places.isNotEmpty() }
        assertEquals(9, first.places.size)
        assertEquals(9, first.places.map { it.id!!.lowercase() }.distinct().size)
        assertTrue(first.hasMore)
    }
}
