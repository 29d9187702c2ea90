/*
 * Computes the great-circle distance between two map points and turns meters into imperial text
 * with a US locale.
 */
package me.besti.bestiapp.ui.map

import com.google.android.gms.maps.model.LatLng
import java.util.Locale

private const val EARTH_RADIUS_M = 6_371_000.0

/** Great-circle distance in meters (haversine on a spherical Earth). */
fun distanceMeters(a: LatLng, b: LatLng): Double {
    val phi1 = Math.toRadians(a.latitude)
    val phi2 = Math.toRadians(b.latitude)
    val dPhi = Math.toRadians(b.latitude - a.latitude)
    val dLambda = Math.toRadians(b.longitude - a.longitude)
    val h =
        kotlin.math.sin(dPhi / 2) * kotlin.math.sin(dPhi / 2) +
            kotlin.math.cos(phi1) * kotlin.math.cos(phi2) * kotlin.math.sin(dLambda / 2) * kotlin.math.sin(dLambda / 2)
    // c is the central angle in radians, so multiplying by the mean radius gives meters; for
    // example, one degree of latitude comes to about 111 km.
    val c = 2 * kotlin.math.atan2(kotlin.math.sqrt(h), kotlin.math.sqrt(1 - h))
    return EARTH_RADIUS_M * c
}

fun formatImperialDistance(meters: Double): String {
    val miles = meters / 1609.344
    // Below a tenth of a mile (about 161 m) the text is in whole feet, so 100 m prints "328 ft".
    // Longer distances print miles with one decimal.
    return if (miles < 0.1) {
        val feet = meters * 3.28084
        String.format(Locale.US, "%.0f ft", feet)
    } else {
        String.format(Locale.US, "%.1f mi", miles)
    }
}
