package me.besti.bestiapp.ui.places

import com.google.android.gms.maps.model.LatLng

/**
 * State emitted by ExploreGeoViewModel; anchor can still be null after resolution completes with
 * no fix.
 */
data class ExploreSearchGeoState(
    /** Non-null when we have a device fix. */
    val anchor: LatLng?,
    val hasLocationPermission: Boolean,
    /**
     * True after we finished trying location APIs, or when location permission is missing.
     */
    val resolutionComplete: Boolean,
)
