/*
 * Gives the Explore infinite-scroll flow named trace points for the refresh and warm-up loop, the
 * load-more gate, load-more fetches and list viewport changes. Each one formats its arguments as
 * key=value pairs inside a lambda passed to d, or to w for failures. Both d and w have empty
 * bodies, so no message string is ever built and calling these hooks has no observable effect. The
 * object holds no state, so the hooks can be called in any order from any thread.
 */
package me.besti.bestiapp.debug

/**
 * Debug-only trace for Explore infinite scroll. Filter logcat with:
 * `adb logcat -s BestiExploreScroll:D` or package `me.besti.bestiapp` + tag `BestiExploreScroll`.
 */
object InfiniteScrollDebug {
    const val TAG = "BestiExploreScroll"

    /**
     * Public inline with crossinline, so the message lambda is inlined at each call site; with an
     * empty body it is never evaluated.
     */
    inline fun d(crossinline message: () -> String) {
    }

    /**
     * Warning-level counterpart of d, used by the two failure hooks; its body is also empty.
     */
    inline fun w(crossinline message: () -> String) {
    }

    /**
     * The query is interpolated raw, without the quoting or truncation used elsewhere.
     */
    fun refreshStart(query: String, lat: Double, lng: Double, pageSize: Int, warmMapPins: Boolean) {
        d { "refreshStart query=$query lat=$lat lng=$lng pageSize=$pageSize warmMapPins=$warmMapPins" }
    }

    fun refreshInvalidatePreviousSession() {
    }

    fun browseTabReset() {
    }

    /**
     * stillMore and the sizes report the state once the warm-up loop finishes.
     */
    fun refreshWarmDone(stillMore: Boolean, cacheSize: Int, lastBatchSize: Int) {
        d { "refreshWarmDone stillMore=$stillMore cacheSize=$cacheSize lastBatchSize=$lastBatchSize" }
    }

    /**
     * The message is two literals joined with +; the trailing space in the first keeps
     * nextBatchSize and cacheBefore apart.
     */
    fun refreshWarmLoop(
        iteration: Int,
        offset: Int,
        nextBatchSize: Int,
        cacheBefore: Int,
        cacheAfter: Int,
        hasMoreFlag: Boolean,
    ) {
        d {
            "refreshWarmLoop iteration=$iteration offset=$offset nextBatchSize=$nextBatchSize " +
                "cacheBefore=$cacheBefore cacheAfter=$cacheAfter hasMore=$hasMoreFlag"
        }
    }

    /**
     * Compares the first batch size with the configured page size and the cache size after the
     * first page.
     */
    fun refreshFirstPage(batchSize: Int, pageSize: Int, hasMore: Boolean, cacheSize: Int) {
        d { "refreshFirstPage batchSize=$batchSize pageSize=$pageSize hasMore=$hasMore cacheSize=$cacheSize" }
    }

    /**
     * Only the message text is interpolated; a null message prints as the word null.
     */
    fun refreshFailure(message: String?, throwable: Throwable?) {
        w { "Explore refresh failed message=$message" }
    }

    /**
     * Takes the three flags the gate checks, so a skipped load-more can be matched to the flag
     * that blocked it.
     */
    fun gateBailedStale(hasMore: Boolean, isLoading: Boolean, isLoadingMore: Boolean) {
        d { "gateBailedStale hasMore=$hasMore isLoading=$isLoading isLoadingMore=$isLoadingMore" }
    }

    fun gateInvokingLoadMore() {
        d { "gateInvokingLoadMore" }
    }

    /**
     * Same fields as gateItemPresent under a different event name, so the two gate paths can be
     * told apart.
     */
    fun gateLaunchedEffect(placesSize: Int, hasMore: Boolean, isLoading: Boolean, isLoadingMore: Boolean) {
        d {
            "gateLaunchedEffect placesSize=$placesSize hasMore=$hasMore isLoading=$isLoading " +
                "isLoadingMore=$isLoadingMore"
        }
    }

    fun gateItemPresent(placesSize: Int, hasMore: Boolean, isLoading: Boolean, isLoadingMore: Boolean) {
        d {
            "gateItemPresent placesSize=$placesSize hasMore=$hasMore isLoading=$isLoading " +
                "isLoadingMore=$isLoadingMore"
        }
    }

    /**
     * Logs only the query length, not its text.
     */
    fun loadMoreStart(page: Int, cacheSize: Int, pageSize: Int, queryLen: Int) {
        d { "loadMoreStart page=$page cacheSize=$cacheSize pageSize=$pageSize queryLen=$queryLen" }
    }

    /**
     * reason is free text from the caller and is printed without quoting.
     */
    fun loadMoreSkipped(
        reason: String,
        hasMore: Boolean,
        isLoading: Boolean,
        isLoadingMore: Boolean,
        cacheSize: Int,
    ) {
        d {
            "loadMoreSkipped reason=$reason hasMore=$hasMore isLoading=$isLoading " +
                "isLoadingMore=$isLoadingMore cacheSize=$cacheSize"
        }
    }

    /**
     * newHasMore and newCacheSize appear under the keys hasMore and cacheSize, matching the other
     * hooks; dedupeDropped counts rows dropped as duplicates.
     */
    fun loadMoreFetched(
        nextWindowSize: Int,
        added: Int,
        dedupeDropped: Int,
        newHasMore: Boolean,
        newCacheSize: Int,
    ) {
        d {
            "loadMoreFetched nextWindowSize=$nextWindowSize added=$added dedupeDropped=$dedupeDropped " +
                "hasMore=$newHasMore cacheSize=$newCacheSize"
        }
    }

    /**
     * A throwable with no message prints as loadMoreFailure null.
     */
    fun loadMoreFailure(t: Throwable) {
        w { "loadMoreFailure ${t.message}" }
    }

    /**
     * Keys are shortened in the output to first, last, total and places; nearEnd is computed by
     * the caller.
     */
    fun listViewport(
        firstVisible: Int,
        lastVisible: Int,
        totalItems: Int,
        placesShown: Int,
        hasMore: Boolean,
        isLoadingMore: Boolean,
        nearEnd: Boolean,
    ) {
        d {
            "listViewport first=$firstVisible last=$lastVisible total=$totalItems places=$placesShown " +
                "hasMore=$hasMore isLoadingMore=$isLoadingMore nearEnd=$nearEnd"
        }
    }
}
