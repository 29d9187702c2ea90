package me.besti.bestiapp.data.places

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import me.besti.bestiapp.core.config.AppConfig
import me.besti.bestiapp.core.model.Place
import me.besti.bestiapp.debug.ExploreApiTrace

/**
 * Explore / omni search: our light **BestiApi** endpoint
 * `GET {bestiApiBaseUrl}/api/places/search?q=…&lat=…&lng=…&distanceKm=…`.
 *
 * Optionally: the direct RPC — [AppConfig.useDirectMerchantSearchRpc].
 */
class PlaceSearchRepository(
    private val supabase: SupabaseClient,
    private val json: Json = Json { ignoreUnknownKeys = true; isLenient = true },
) {

    // One monitor guards the cache key, cached places and ranked total together, so a reader never
    // sees a key paired with another query's list or count.
    private val exploreHttpLock = Any()

    // A null key means nothing is cached, so later pages always miss until a first-page fetch
    // stores its key here.
    private var exploreHttpCacheKey: String? = null

    private var exploreHttpCachePlaces: List<Place> = emptyList()

    // Holds the size of the stored list, which the hits parser already caps at 100.
    private var exploreHttpRankedTotal: Int = 0

    // Each first-page fetch takes a new number from this counter, and only the fetch holding the
    // latest number may write the cache when its response arrives.
    private val exploreHttpFetchGen = AtomicInteger(0)

    /** Length of the full ranked list from the last GET (after the cut to 100 results). */
    fun exploreRankedTotalHits(): Int =
        synchronized(exploreHttpLock) { exploreHttpRankedTotal }

    /**
     * Fetches the ranked places for a query.
     *
     * @param query          search text
     * @param centerLatitude  the user's location (`null` without GPS)
     * @param centerLongitude the user's location (`null` without GPS)
     * @param maxResults      top N results shown to the user
     */
    suspend fun fetchRankedPlaces(
        query: String,
        centerLatitude: Double?,
        centerLongitude: Double?,
        maxResults: Int = AppConfig.exploreSearchResultLimit,
    ): List<Place> {
        val distKm = AppConfig.exploreSearchRadiusKm
        // The limit is clamped to 1..500, so 0 becomes 1 and 1000 becomes 500.
        val cap = maxResults.coerceIn(1, 500)
        // Any RPC failure except cancellation drops through to the HTTP request below, so callers
        // get the same list type whichever path answers.
        if (AppConfig.useDirectMerchantSearchRpc) {
            try {
                return fetchViaRpc(query, centerLatitude, centerLongitude, distKm, cap)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // RPC error — silent fallback to BestiApi HTTP.
            }
        }
        return fetchViaHttps(query, centerLatitude, centerLongitude, distKm, cap)
    }

    /**
     * Paging as on iOS: one request on the first page, then "pages" cut from the same list.
     */
    suspend fun fetchExploreIosStylePage(
        query: String,
        page: Int,
        perPage: Int,
        centerLatitude: Double?,
        centerLongitude: Double?,
    ): List<Place> = withContext(Dispatchers.IO) {
        // Page is clamped to at least 1 and page size to 1..200.
        val safePage = page.coerceAtLeast(1)
        val safePer = perPage.coerceIn(1, 200)
        val trimmed = query.trim()
        val usable = exploreHasUsableCenter(centerLatitude, centerLongitude)
        // The window only feeds the trace: page 3 with 20 per page gives 40..60.
        val windowStart = (safePage - 1) * safePer
        val windowEnd = windowStart + safePer
        // Without a usable center no request is made and every page comes back empty.
        if (!usable) {
            ExploreApiTrace.explorePageRequest(
                safePage,
                safePer,
                query,
                null,
                null,
                AppConfig.exploreSearchRadiusKm,
                windowStart,
                windowEnd,
            )
            ExploreApiTrace.explorePageResult("explore(skipped_no_center)", 0, null)
            return@withContext emptyList()
        }
        // These assertions throw if exploreHasUsableCenter accepted a null coordinate.
        val lat = centerLatitude!!
        val lng = centerLongitude!!
        val radiusKm = AppConfig.exploreSearchRadiusKm
        val cacheKey = explorePlacesCacheKey(trimmed, lat, lng, radiusKm)
        ExploreApiTrace.explorePageRequest(
            safePage,
            safePer,
            query,
            lat,
            lng,
            radiusKm,
            windowStart,
            windowEnd,
        )
        // Page 1 always refetches; clearing the cache first makes later-page calls during the
        // fetch miss instead of slicing the previous query's list.
        if (safePage == 1) {
            val gen = exploreHttpFetchGen.incrementAndGet()
            synchronized(exploreHttpLock) {
                exploreHttpCacheKey = null
                exploreHttpCachePlaces = emptyList()
                exploreHttpRankedTotal = 0
            }
            val url = buildPlacesSearchUrl(trimmed, lat, lng, radiusKm)
            val full = fetchPlacesSearchHitsBlocking(url)
            // If the coroutine was cancelled during the blocking read, this throws before the
            // result can reach the cache.
            ensureActive()
            synchronized(exploreHttpLock) {
                // When a newer page-1 fetch has started meanwhile, this older result is not
                // stored, though it is still returned to this caller.
                if (gen == exploreHttpFetchGen.get()) {
                    exploreHttpCacheKey = cacheKey
                    exploreHttpCachePlaces = full
                    exploreHttpRankedTotal = full.size
                }
            }
            val slice = exploreSliceWindow(full, 1, safePer)
            ExploreApiTrace.explorePageResult("api/places/search", slice.size, slice.firstOrNull()?.let { "${it.id} ${it.name}" })
            return@withContext slice
        }
        // Later pages never hit the network; with at most 100 cached hits and 20 per page, page 6
        // and beyond come back empty.
        synchronized(exploreHttpLock) {
            // The key must match the trimmed query, center and radius of the stored fetch; any
            // difference returns an empty page.
            if (exploreHttpCacheKey == cacheKey) {
                val slice = exploreSliceWindow(exploreHttpCachePlaces, safePage, safePer)
                ExploreApiTrace.explorePageResult("api/places/search(cached_slice)", slice.size, slice.firstOrNull()?.let { "${it.id} ${it.name}" })
                return@withContext slice
            }
            ExploreApiTrace.explorePageResult("api/places/search(cache_miss)", 0, null)
            emptyList()
        }
    }

    // The NUL separators keep fields from running together, so query "a1" with lat 2.0 cannot
    // produce the same key as query "a" with lat 12.0.
    private fun explorePlacesCacheKey(query: String, lat: Double, lng: Double, radiusKm: Double): String =
        "${query}\u0000$lat\u0000$lng\u0000$radiusKm"

    // With 45 places, page 3 of 20 starts at 40 and returns items 40..44; page 4 starts at 60,
    // which is past the end, so it returns empty.
    private fun exploreSliceWindow(all: List<Place>, page: Int, per: Int): List<Place> {
        val safePage = page.coerceAtLeast(1)
        val safePer = per.coerceAtLeast(1)
        val start = (safePage - 1) * safePer
        if (start >= all.size) return emptyList()
        // toList copies the sublist so the returned page does not depend on the cached list.
        return all.subList(start, minOf(start + safePer, all.size)).toList()
    }

    private suspend fun fetchViaRpc(
        query: String,
        centerLatitude: Double?,
        centerLongitude: Double?,
        distanceKm: Double,
        resultLimit: Int,
    ): List<Place> {
        val (cLat, cLng) = rpcCenter(centerLatitude, centerLongitude)
        // A missing, infinite or non-positive radius is sent as 500 km.
        val effectiveKm = if (!distanceKm.isFinite() || distanceKm <= 0) {
            500.0
        } else {
            distanceKm
        }

        val params = buildJsonObject {
            put("search_query", JsonPrimitive(query.trim()))
            // The center keys are left out entirely when rpcCenter rejects the location.
            cLat?.let { put("center_lat", JsonPrimitive(it)) }
            cLng?.let { put("center_lng", JsonPrimitive(it)) }
            put("radius_km", JsonPrimitive(effectiveKm))
            put("result_limit", JsonPrimitive(resultLimit))
        }
        ExploreApiTrace.rpcCall(AppConfig.merchantSearchRpcName, params)
        val result = supabase.postgrest.rpc(
            function = AppConfig.merchantSearchRpcName,
            parameters = params,
        )
        val docs = result.decodeList<MerchantSearchDocument>()
        // The result is trimmed again on this side to the requested limit.
        return docs.map { it.toPlace() }.take(resultLimit.coerceAtLeast(1))
    }

    private suspend fun fetchViaHttps(
        query: String,
        centerLatitude: Double?,
        centerLongitude: Double?,
        distanceKm: Double,
        maxResults: Int,
    ): List<Place> = withContext(Dispatchers.IO) {
        val trimmed = query.trim()
        val url = buildPlacesSearchUrl(trimmed, centerLatitude, centerLongitude, distanceKm)
        val hits = fetchPlacesSearchHitsBlocking(url)
        // Hits are already capped at 100, so a limit above 100 still yields at most 100 places.
        hits.take(maxResults.coerceAtLeast(1))
    }

    private fun buildPlacesSearchUrl(
        query: String,
        centerLatitude: Double?,
        centerLongitude: Double?,
        distanceKm: Double,
    ): String {
        val base = AppConfig.bestiApiBaseUrl.trimEnd('/')
        // URLEncoder uses form encoding, so a space in the query is sent as '+'.
        val encodedQ = URLEncoder.encode(query.trim(), Charsets.UTF_8.name())
        val sb = StringBuilder("$base/api/places/search?q=$encodedQ")
        // Coordinates within 1e-5 of (0, 0) are treated as no location, the same rule rpcCenter
        // applies.
        if (centerLatitude != null && centerLongitude != null &&
            centerLatitude.isFinite() && centerLongitude.isFinite() &&
            !(kotlin.math.abs(centerLatitude) < 1e-5 && kotlin.math.abs(centerLongitude) < 1e-5)
        ) {
            // Locale.ROOT keeps '.' as the decimal separator whatever the device locale; values
            // carry eight decimals.
            sb.append("&lat=").append("%.8f".format(Locale.ROOT, centerLatitude))
            sb.append("&lng=").append("%.8f".format(Locale.ROOT, centerLongitude))
        }
        if (distanceKm.isFinite() && distanceKm > 0) {
            // The radius is sent with one decimal, so 12.34 becomes "12.3"; a non-positive radius
            // is omitted.
            sb.append("&distanceKm=").append("%.1f".format(Locale.ROOT, distanceKm))
        }
        return sb.toString()
    }

    private fun fetchPlacesSearchHitsBlocking(urlString: String): List<Place> {
        ExploreApiTrace.httpsSearchGet(urlString)
        val connection = URL(urlString).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json")
        try {
            val code = connection.responseCode
            val stream =
                if (code in 200..299) connection.inputStream else connection.errorStream
            // The body is read before the status check, so an error response is fully consumed
            // before the HTTP code is thrown as an IllegalStateException.
            val body = stream.bufferedReader().readText()
            if (code !in 200..299) error("HTTP $code")
            val parsed = json.decodeFromString(PlaceSearchResponse.serializer(), body)
            // Each hit's document is mapped to a Place, and only the first 100 hits are kept.
            return parsed.hits.map { it.document.toPlace() }.take(100)
        } finally {
            // Disconnect runs on success, HTTP error and parse failure alike.
            connection.disconnect()
        }
    }

    private fun rpcCenter(lat: Double?, lon: Double?): Pair<Double?, Double?> {
        // A null or non-finite coordinate on either axis drops both values.
        if (lat == null || lon == null || !lat.isFinite() || !lon.isFinite()) return null to null
        if (kotlin.math.abs(lat) < 1e-5 && kotlin.math.abs(lon) < 1e-5) return null to null
        return lat to lon
    }
}
