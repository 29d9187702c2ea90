/*
 * Fixed fallback coordinates; latLng builds a new LatLng from them on each read.
 */
package me.besti.bestiapp.ui.places

import com.google.android.gms.maps.model.LatLng

object DefaultExploreMapCenter {
    /** San Diego downtown. */
    const val LAT = 32.7157
    const val LNG = -117.1611

    val latLng: LatLng get() = LatLng(LAT, LNG)
}
