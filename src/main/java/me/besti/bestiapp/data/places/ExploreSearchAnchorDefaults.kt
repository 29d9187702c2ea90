package me.besti.bestiapp.data.places

/** Fallback center for distance-sorted reads. */
object ExploreSearchAnchorDefaults {
    /**
     * Latitude then longitude in degrees. This pair must stay away from (0,0), which the center
     * checks treat as unset.
     */
    const val LAT: Double = 32.7157
    const val LNG: Double = -117.1611
}
