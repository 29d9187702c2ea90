/*
 * Turns the first two numbers of a place's location into a map LatLng. It returns null when there
 * are fewer than two numbers or the pair is rejected.
 */
package me.besti.bestiapp.ui.map

import com.google.android.gms.maps.model.LatLng
import me.besti.bestiapp.core.model.Place
import me.besti.bestiapp.data.places.latLngFromTwoNumbers

/** Map position of [Place.location] in the order [latLngFromTwoNumbers] picks; null when it has none. */
fun Place.toLatLngOrNull(): LatLng? {
    if (location.size < 2) return null
    val (lat, lng) = latLngFromTwoNumbers(location[0], location[1]) ?: return null
    return LatLng(lat, lng)
}
