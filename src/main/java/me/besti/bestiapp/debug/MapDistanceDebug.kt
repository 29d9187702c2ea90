/*
 * Builds a text diagnostic of how the map measures distance from a reference point to ranked
 * places. buildSnapshot collects global warnings and picks the distance origin, then runs
 * analyzePlace on the leading places. analyzePlace checks each raw location pair for range,
 * hemisphere and coordinate-order problems. formatSnapshot renders the resulting Snapshot as a
 * multi-line report; the object keeps no state between calls.
 */
package me.besti.bestiapp.debug

import com.google.android.gms.maps.model.LatLng
import java.util.Locale
import kotlin.math.abs
import me.besti.bestiapp.core.model.Place
import me.besti.bestiapp.data.places.exploreLatLngLooksUsableForSort
import me.besti.bestiapp.ui.map.distanceMeters
import me.besti.bestiapp.ui.map.formatImperialDistance
import me.besti.bestiapp.ui.map.toLatLngOrNull

object MapDistanceDebug {
    const val TAG = "BestiMapDistance"

    /**
     * One analyzed place; parsed and distance fields are null when parsing failed or no origin
     * existed, while locationRaw keeps the unparsed values for side-by-side comparison.
     */
    data class PlaceRow(
        val placeId: String?,
        val name: String,
        val locationRaw: List<Double>,
        val parsedLat: Double?,
        val parsedLng: Double?,
        val distanceMeters: Double?,
        val distanceLabel: String?,
        val warnings: List<String>,
    )

    /**
     * The anchor fields hold only the GPS fix, never the search-center fallback that may have been
     * used for distances.
     */
    data class Snapshot(
        val anchorLat: Double?,
        val anchorLng: Double?,
        val searchLat: Double?,
        val searchLng: Double?,
        val rankedPlaceCount: Int,
        val markerPlaceCount: Int,
        val rows: List<PlaceRow>,
        val globalWarnings: List<String>,
    )

    fun buildSnapshot(
        anchor: LatLng?,
        searchLat: Double?,
        searchLng: Double?,
        rankedPlaces: List<Place>,
        markerCap: Int,
    ): Snapshot {
        val globalWarnings = mutableListOf<String>()
        if (anchor == null) {
            globalWarnings += "GPS anchor is null — distances use no user fix."
        }
        if (searchLat != null && searchLng != null && anchor != null) {
            val dLat = abs(anchor.latitude - searchLat)
            val dLng = abs(anchor.longitude - searchLng)
            // Each axis is compared separately in degrees, so a gap above 0.05 on either triggers
            // it; for example, anchor lat 40.00 against search lat 40.06 gives dLat 0.06 and a
            // warning.
            if (dLat > .05 || dLng > .05) {
                globalWarnings += "Search center differs from GPS anchor by " +
                    "${"%.4f".format(Locale.US, dLat)}° lat, ${"%.4f".format(Locale.US, dLng)}° lng"
            }
        }

        /**
         * Falls back to the search center only when both its coordinates are present; otherwise
         * the origin is null and every row gets a null distance.
         */
        val anchorForDistance = anchor ?: searchLat?.let { sLat ->
            searchLng?.let { sLng -> LatLng(sLat, sLng) }
        }

        /**
         * Only the first 12 ranked places are analyzed, independent of markerCap.
         */
        val rows = rankedPlaces.take(12).map { place ->
            analyzePlace(anchorForDistance, place)
        }

        // 804,672 m = 500 miles
        val anyBroken = rows.any { (it.distanceMeters ?: 0.0) > 804_672.0 }
        /**
         * Rows with a null distance count as 0.0 here, so they never set this flag.
         */
        if (anyBroken) {
            globalWarnings += "Some places are >500 mi away — location[] may be [lng,lat] or lat/lng swapped."
        }

        /**
         * markerPlaceCount is the smaller of markerCap and the list size; a cap of 20 with 8
         * places gives 8, and a negative cap makes take throw.
         */
        return Snapshot(
            anchorLat = anchor?.latitude,
            anchorLng = anchor?.longitude,
            searchLat = searchLat,
            searchLng = searchLng,
            rankedPlaceCount = rankedPlaces.size,
            markerPlaceCount = rankedPlaces.take(markerCap).size,
            rows = rows,
            globalWarnings = globalWarnings,
        )
    }

    private fun analyzePlace(anchor: LatLng?, place: Place): PlaceRow {
        val raw = place.location
        val parsed = place.toLatLngOrNull()
        val meters = if (anchor != null && parsed != null) {
            distanceMeters(anchor, parsed)
        } else {
            null
        }

        val warnings = mutableListOf<String>()
        // With fewer than two values, none of the per-coordinate checks below run.
        if (raw.size < 2) {
            warnings += "location has <2 values"
        } else {
            val firstValue = raw[0]
            val secondValue = raw[1]
            if (!firstValue.isFinite() || !secondValue.isFinite()) {
                warnings += "non-finite coordinates"
            }
            // These range checks read index 0 as latitude and index 1 as longitude.
            if (abs(firstValue) > 90.0) {
                warnings += "location[0]=${firstValue} (not a valid latitude)"
            }
            if (abs(secondValue) > 180.0) {
                warnings += "location[1]=${secondValue} (not a valid longitude)"
            }
            if (anchor != null) {
                // Flags a place lying more than 50° of longitude into the opposite hemisphere from
                // the origin; an origin longitude of exactly 0 skips both checks.
                if (anchor.longitude < 0 && secondValue > 50) {
                    warnings += "place lng=${secondValue} (east) but anchor lng=${anchor.longitude} (west)?"
                }
                if (anchor.longitude > 0 && secondValue < -50) {
                    warnings += "place lng=${secondValue} (west) but anchor lng=${anchor.longitude} (east)?"
                }
            }
            // Asks the sort helper whether the pair is usable in each order; when both orders
            // pass, the order cannot be inferred from the values alone.
            val ambiguous = exploreLatLngLooksUsableForSort(firstValue, secondValue) &&
                exploreLatLngLooksUsableForSort(secondValue, firstValue)
            // The else branch suggests swapping only when the stored order is rejected and the
            // swapped order is accepted.
            if (ambiguous) {
                warnings += "ambiguous pair — both [lat,lng] and [lng,lat] look valid"
            } else if (exploreLatLngLooksUsableForSort(firstValue, secondValue).not() &&
                exploreLatLngLooksUsableForSort(secondValue, firstValue)
            ) {
                warnings += "try swapped order: lat=${secondValue} lng=${firstValue}"
            }
        }
        if (parsed == null) {
            warnings += "toLatLngOrNull() returned null"
        }
        // Uses the same 804,672 m threshold as buildSnapshot.
        if (meters != null && meters > 804_672.0) {
            warnings += ">500 mi from anchor"
        }

        return PlaceRow(
            placeId = place.id,
            name = place.name,
            locationRaw = raw,
            parsedLat = parsed?.latitude,
            parsedLng = parsed?.longitude,
            distanceMeters = meters,
            distanceLabel = meters?.let { formatImperialDistance(it) },
            warnings = warnings,
        )
    }

    /**
     * Missing anchor or search values print as "null", missing row values as "—", and rows are
     * numbered from 1.
     */
    fun formatSnapshot(snapshot: Snapshot): String = buildString {
        appendLine("── map distance debug ──")
        appendLine("anchor: ${snapshot.anchorLat?.fmt6() ?: "null"}, ${snapshot.anchorLng?.fmt6() ?: "null"}")
        appendLine("search: ${snapshot.searchLat?.fmt6() ?: "null"}, ${snapshot.searchLng?.fmt6() ?: "null"}")
        appendLine("places: ranked=${snapshot.rankedPlaceCount} markers=${snapshot.markerPlaceCount}")
        snapshot.globalWarnings.forEach { appendLine("! $it") }
        snapshot.rows.forEachIndexed { index, row ->
            appendLine("#${index + 1} ${row.name} id=${row.placeId ?: "—"}")
            appendLine(
                "   raw=[${row.locationRaw.joinToString { it.fmt6() }}] " +
                    "parsed=(${row.parsedLat?.fmt6() ?: "—"}, ${row.parsedLng?.fmt6() ?: "—"})",
            )
            appendLine(
                "   dist=${row.distanceLabel ?: "—"} " +
                    "(${row.distanceMeters?.let { String.format("%.0f m", it) } ?: "—"})",
            )
            row.warnings.forEach { w -> appendLine("   ! $w") }
        }
    }

    fun logSnapshot(snapshot: Snapshot) {
    }

    /**
     * The fixed US locale keeps a dot as the decimal separator whatever the device locale is.
     */
    private fun Double.fmt6(): String = String.format(Locale.US, "%.6f", this)
}
