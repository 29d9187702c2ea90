/*
 * Wraps the platform Geocoder in suspend calls on the IO dispatcher that turn an address into
 * coordinates, coordinates into address parts, and a postal code into a city. Each call returns
 * null when no geocoder is present or nothing matches.
 */
package me.besti.bestiapp.ui.wizard

import android.content.Context
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun geocodeFullAddress(context: Context, address: String): Pair<Double, Double>? = withContext(Dispatchers.IO) {
    if (!android.location.Geocoder.isPresent()) return@withContext null
    val results = android.location.Geocoder(context, Locale.getDefault()).getFromLocationName(address, 1)
    val loc = results?.firstOrNull() ?: return@withContext null
    // Rejects NaN or infinite coordinates, so callers only get finite latitude and longitude.
    if (!loc.latitude.isFinite() || !loc.longitude.isFinite()) null else loc.latitude to loc.longitude
}

suspend fun reverseGeocode(context: Context, latitude: Double, longitude: Double): GeocodeAddressParts? = withContext(Dispatchers.IO) {
    if (!android.location.Geocoder.isPresent()) return@withContext null
    val results = android.location.Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1)
    val addr = results?.firstOrNull() ?: return@withContext null
    // Joins the house number and street with a space and skips blank parts; if neither exists, it
    // uses featureName or an empty string.
    val street = listOf(addr.subThoroughfare?.trim().orEmpty(), addr.thoroughfare?.trim().orEmpty())
        .filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { addr.featureName ?: "" }
    // A missing locality or postal code becomes empty, and a missing country code defaults to
    // "US".
    GeocodeAddressParts(
        street,
        addr.locality?.trim().orEmpty(),
        addr.postalCode?.trim().orEmpty(),
        addr.countryCode?.trim().orEmpty().ifEmpty { "US" },
    )
}

suspend fun lookupCityFromPostal(context: Context, postalCode: String, countryCode: String): String? = withContext(Dispatchers.IO) {
    if (!android.location.Geocoder.isPresent() || postalCode.isBlank()) return@withContext null
    // Asks for up to three matches on "postal, country" and takes the first non-blank locality.
    android.location.Geocoder(context, Locale.getDefault())
        .getFromLocationName("$postalCode, $countryCode", 3)
        ?.firstNotNullOfOrNull { it.locality?.trim()?.takeIf { s -> s.isNotEmpty() } }
}
