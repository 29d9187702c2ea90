/*
 * Keeps a paged, deduplicated list of places for the Explore and Map tabs and publishes it as one
 * UI state flow. A refresh fetches page 1 around a given center and can keep fetching pages to
 * fill map pins. Later pages are appended by loadMoreExplore, which reuses the query and center
 * saved by that refresh. Each refresh or tab reset bumps a session counter; a coroutine that sees
 * the counter has moved on drops its result, so late responses never overwrite newer state.
 * Favorite toggles are sent to a separate repository and never touch the list.
 */
package me.besti.bestiapp.ui.places

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import me.besti.bestiapp.core.config.AppConfig
import me.besti.bestiapp.core.model.AppUser
import me.besti.bestiapp.core.model.Place
import me.besti.bestiapp.core.navigation.MainTab
import me.besti.bestiapp.data.favorites.FavoritesRepository
import me.besti.bestiapp.data.places.PlaceSearchRepository
import me.besti.bestiapp.debug.InfiniteScrollDebug

class PlacesViewModel(
    private val placeSearchRepository: PlaceSearchRepository,
    private val favoritesRepository: FavoritesRepository,
) : ViewModel() {

    /**
     * Every update in this class sets places and mapRankedPlaces to the same accumulated list.
     */
    private val _ui = MutableStateFlow(PlacesUiState())
    val ui: StateFlow<PlacesUiState> = _ui.asStateFlow()

    /**
     * Incremented by refresh and by entering Explore or Map. Coroutines capture the value when
     * they start and compare it after each suspension, so a superseded request cannot publish its
     * result.
     */
    private val exploreSession = AtomicInteger(0)
    private var exploreRefreshJob: Job? = null
    private var exploreLoadMoreJob: Job? = null
    /**
     * Holds the merged pages so far. Each merge replaces this with a new list through
     * dedupeAppend, and the same list is then published to the UI.
     */
    private var exploreAccumulated: List<Place> = emptyList()
    /**
     * Together with the two coordinates below, this is set by refresh and read by loadMoreExplore,
     * so later pages keep the original search even if the query text changes afterward.
     */
    private var lastQuery = ""
    private var lastLat = 0.0
    private var lastLng = 0.0
    /**
     * The page that the next load-more or warm-up fetch will request. It only moves forward after
     * a non-empty batch.
     */
    private var nextExplorePage = 1

    private fun isStaleExploreSession(session: Int): Boolean =
        session != exploreSession.get()

    /**
     * Only stores the text. No search starts here; the next refresh reads the query from the
     * state.
     */
    fun onQueryChange(query: String) {
        _ui.update { it.copy(query = query) }
    }

    /** Cancels the previous tab's requests and resets the list on entering Explore or Map. */
    fun onBrowseTabChanged(tab: MainTab) {
        // Other tabs return early and leave the list and any running jobs untouched.
        if (tab != MainTab.Explore && tab != MainTab.Map) return
        // Incrementing before cancelling makes any coroutine that is still finishing see itself as
        // stale.
        exploreSession.incrementAndGet()
        exploreRefreshJob?.cancel()
        exploreLoadMoreJob?.cancel()
        exploreRefreshJob = null
        exploreLoadMoreJob = null
        exploreAccumulated = emptyList()
        lastQuery = ""
        lastLat = 0.0
        lastLng = 0.0
        nextExplorePage = 1
        _ui.update {
            it.copy(
                places = emptyList(),
                mapRankedPlaces = emptyList(),
                hasMore = false,
                isLoading = false,
                isLoadingMore = false,
                error = null,
                searchCenterLat = null,
                searchCenterLng = null,
            )
        }
        InfiniteScrollDebug.browseTabReset()
    }

    /**
     * Cancels earlier work, starts a new session, clears the list and loads page 1 around the
     * given center. If warmMapPins is true, it keeps fetching pages until the map cap is reached.
     */
    fun refresh(latitude: Double, longitude: Double, warmMapPins: Boolean = false) {
        exploreLoadMoreJob?.cancel()
        exploreRefreshJob?.cancel()
        val session = exploreSession.incrementAndGet()
        exploreAccumulated = emptyList()

        InfiniteScrollDebug.refreshInvalidatePreviousSession()

        // The search center is published right away, before any fetch, so it reflects the latest
        // request even while loading.
        _ui.update {
            it.copy(
                isLoading = true,
                isLoadingMore = false,
                error = null,
                places = emptyList(),
                mapRankedPlaces = emptyList(),
                hasMore = false,
                searchCenterLat = latitude,
                searchCenterLng = longitude,
            )
        }

        exploreRefreshJob = viewModelScope.launch {
            val pageSize = AppConfig.explorePageSize
            InfiniteScrollDebug.refreshStart(_ui.value.query, latitude, longitude, pageSize, warmMapPins)
            try {
                // The query is read when the coroutine runs and saved in lastQuery, so load-more
                // pages use the same text as page 1.
                val query = _ui.value.query

                lastQuery = query
                lastLat = latitude
                lastLng = longitude
                nextExplorePage = 1

                var lastPage = placeSearchRepository.fetchExploreIosStylePage(
                    query = lastQuery,
                    page = 1,
                    perPage = pageSize,
                    centerLatitude = latitude,
                    centerLongitude = longitude,
                )
                // The fetch suspends, so a newer refresh or tab change may have started meanwhile.
                // In that case the page is dropped.
                if (isStaleExploreSession(session)) return@launch

                exploreAccumulated = dedupeAppend(emptyList(), lastPage)
                var totalHits = placeSearchRepository.exploreRankedTotalHits()
                // Example: page 1 returns 20 places and 45 total hits are reported. Then hasMore
                // is true and the next page is 2. With 20 hits, hasMore is false and the page
                // stays 1.
                var hasMore = exploreAccumulated.size < totalHits
                nextExplorePage = if (hasMore) 2 else 1

                InfiniteScrollDebug.refreshFirstPage(lastPage.size, pageSize, hasMore, exploreAccumulated.size)

                _ui.update {
                    it.copy(
                        isLoading = false,
                        places = exploreAccumulated,
                        mapRankedPlaces = exploreAccumulated,
                        hasMore = hasMore,
                    )
                }

                if (warmMapPins) {
                    // Example: a display cap of 60 and 80 fetch candidates give a target of 60.
                    // The target never exceeds 100.
                    val targetCap = minOf(
                        AppConfig.mapMerchantDisplayCap,
                        AppConfig.mapMerchantFetchCandidates,
                    ).coerceAtMost(100)
                    var guard = 0
                    // The guard allows at most 40 extra fetches, even if the target is never
                    // reached.
                    while (exploreAccumulated.size < targetCap && guard < 40) {
                        guard++
                        if (isStaleExploreSession(session)) return@launch
                        // This flag is cleared after each merged batch, or by the final update
                        // after the loop when a break skips that.
                        _ui.update { it.copy(isLoadingMore = true) }
                        val sizeBefore = exploreAccumulated.size
                        val page = nextExplorePage
                        val batch = placeSearchRepository.fetchExploreIosStylePage(
                            query = lastQuery,
                            page = page,
                            perPage = pageSize,
                            centerLatitude = lastLat,
                            centerLongitude = lastLng,
                        )
                        if (isStaleExploreSession(session)) return@launch
                        // An empty batch means there are no more results, so warm-up stops.
                        if (batch.isEmpty()) break
                        val before = exploreAccumulated.size
                        exploreAccumulated = dedupeAppend(exploreAccumulated, batch)
                        // A batch made only of places already held adds nothing. Stopping here
                        // avoids fetching the same window again without progress.
                        if (exploreAccumulated.size == before) break
                        lastPage = batch
                        totalHits = placeSearchRepository.exploreRankedTotalHits()
                        hasMore = exploreAccumulated.size < totalHits
                        nextExplorePage = page + 1
                        InfiniteScrollDebug.refreshWarmLoop(
                            guard,
                            before,
                            lastPage.size,
                            sizeBefore,
                            exploreAccumulated.size,
                            hasMore,
                        )
                        _ui.update {
                            it.copy(
                                isLoadingMore = false,
                                places = exploreAccumulated,
                                mapRankedPlaces = exploreAccumulated,
                                hasMore = hasMore,
                            )
                        }
                        // Stops once the list holds as many places as the reported total.
                        if (exploreAccumulated.size >= placeSearchRepository.exploreRankedTotalHits()) break
                    }
                    // hasMore is recalculated after the loop because a break may leave the last
                    // value stale.
                    if (isStaleExploreSession(session)) return@launch
                    totalHits = placeSearchRepository.exploreRankedTotalHits()
                    hasMore = exploreAccumulated.size < totalHits
                    InfiniteScrollDebug.refreshWarmDone(hasMore, exploreAccumulated.size, lastPage.size)
                    _ui.update {
                        it.copy(
                            isLoadingMore = false,
                            hasMore = hasMore,
                        )
                    }
                }
            } catch (c: CancellationException) {
                // Cancellation is rethrown so it does not reach the generic handler and show up as
                // an error.
                throw c
            } catch (e: Throwable) {
                // Errors from a superseded session are ignored, so they cannot wipe out the newer
                // session's list.
                if (isStaleExploreSession(session)) return@launch
                InfiniteScrollDebug.refreshFailure(e.message, e)
                exploreAccumulated = emptyList()
                _ui.update {
                    it.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        error = e.message ?: "Unknown error",
                        places = emptyList(),
                        mapRankedPlaces = emptyList(),
                        hasMore = false,
                    )
                }
            } finally {
                // After a normal finish isActive is still true, so this runs only on cancellation.
                // Loading flags are cleared only if no newer session has taken over the state.
                if (!isActive && session == exploreSession.get()) {
                    _ui.update { it.copy(isLoading = false, isLoadingMore = false) }
                }
            }
        }
    }

    fun loadMoreExplore() {
        val state = _ui.value
        // Guards against paging when results are exhausted, while page 1 is still loading, or
        // while another page is in flight. The reason is only logged.
        if (!state.hasMore || state.isLoading || state.isLoadingMore) {
            InfiniteScrollDebug.loadMoreSkipped(
                reason = when {
                    !state.hasMore -> "hasMore=false"
                    state.isLoading -> "initial_refresh_in_progress"
                    else -> "already_loading_more"
                },
                hasMore = state.hasMore,
                isLoading = state.isLoading,
                isLoadingMore = state.isLoadingMore,
                cacheSize = exploreAccumulated.size,
            )
            return
        }
        val pageSize = AppConfig.explorePageSize
        // Cancelling any earlier load-more job keeps at most one running from this method.
        exploreLoadMoreJob?.cancel()
        // The session is read, not incremented, so a later refresh or tab change makes this load
        // stale.
        val session = exploreSession.get()
        exploreLoadMoreJob = viewModelScope.launch {
            val page = nextExplorePage
            InfiniteScrollDebug.loadMoreStart(page, exploreAccumulated.size, pageSize, lastQuery.length)
            _ui.update { it.copy(isLoadingMore = true) }
            try {
                val batch = placeSearchRepository.fetchExploreIosStylePage(
                    query = lastQuery,
                    page = page,
                    perPage = pageSize,
                    centerLatitude = lastLat,
                    centerLongitude = lastLng,
                )
                if (session != exploreSession.get()) return@launch
                val beforeMerge = exploreAccumulated.size
                exploreAccumulated = dedupeAppend(exploreAccumulated, batch)
                val deltaAdded = exploreAccumulated.size - beforeMerge
                // Example: a batch of 20 that adds 17 new places counts 3 as duplicates.
                val duplicatesInBatch = (batch.size - deltaAdded).coerceAtLeast(0)
                val totalHits = placeSearchRepository.exploreRankedTotalHits()
                // An empty batch ends paging, even while the reported total is larger, so the same
                // exhausted page is not asked for again; it leaves the page unchanged.
                val hasMore = batch.isNotEmpty() && exploreAccumulated.size < totalHits
                // After an empty batch, the page number stays where it is.
                if (batch.isNotEmpty()) nextExplorePage = page + 1
                InfiniteScrollDebug.loadMoreFetched(
                    nextWindowSize = batch.size,
                    added = deltaAdded,
                    dedupeDropped = duplicatesInBatch,
                    newHasMore = hasMore,
                    newCacheSize = exploreAccumulated.size,
                )
                _ui.update {
                    it.copy(
                        isLoadingMore = false,
                        places = exploreAccumulated,
                        mapRankedPlaces = exploreAccumulated,
                        hasMore = hasMore,
                    )
                }
            } catch (c: CancellationException) {
                throw c
            } catch (e: Throwable) {
                if (session != exploreSession.get()) return@launch
                InfiniteScrollDebug.loadMoreFailure(e)
                // A failed page keeps the existing list but sets hasMore to false, which stops
                // further automatic paging. No error message is shown.
                _ui.update { it.copy(hasMore = false, isLoadingMore = false) }
            } finally {
                // This check does not look at the session. A load cancelled by a refresh therefore
                // also clears isLoadingMore, which refresh has already set to false.
                if (!isActive) _ui.update { it.copy(isLoadingMore = false) }
            }
        }
    }

    /** Drops places the API returns again with the same [Place.id] (avoids duplicates when paging repeats items). */
    private fun dedupeAppend(existing: List<Place>, incoming: List<Place>): List<Place> {
        // With nothing to add, the same list instance is returned unchanged.
        if (incoming.isEmpty()) return existing
        // IDs are compared after lowercasing, so "A" and "a" count as the same place. Places with
        // a null ID are never treated as duplicates and are always appended.
        val seen = existing.mapNotNull { it.id?.lowercase() }.toMutableSet()
        val out = existing.toMutableList()
        for (place in incoming) {
            val key = place.id?.lowercase()
            if (key != null) {
                // The set is also filled from incoming places, so duplicates within one batch are
                // dropped too. Example: existing A, b plus incoming a, c, a gives A, b, c.
                if (key in seen) continue
                seen.add(key)
            }
            out.add(place)
        }
        return out
    }

    fun setFavorite(user: AppUser?, merchantId: String, toLiked: Boolean) {
        // With no signed-in user, the call does nothing.
        if (user == null) return
        viewModelScope.launch {
            // runCatching discards any failure without notifying anyone, and the UI state is not
            // updated either way.
            runCatching {
                if (toLiked) {
                    favoritesRepository.addFavorite(user, merchantId)
                } else {
                    favoritesRepository.removeFavorite(user, merchantId)
                }
            }
        }
    }
}
