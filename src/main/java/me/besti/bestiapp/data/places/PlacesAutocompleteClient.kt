/*
 * Wraps two Places REST lookups: autocomplete turns typed text into at most eight address
 * predictions, and resolvePlace turns a prediction's place id into coordinates plus street, city,
 * zip and country code. Both switch to the IO dispatcher, build a query URL from AppConfig's base
 * URL and the API key, and fetch through httpGetJson. That helper yields null on any failure, so
 * callers get an empty list or null instead of an exception. A session token can be passed to both
 * calls and is only sent when it is not blank.
 */
package me.besti.bestiapp.data.places

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import me.besti.bestiapp.core.config.AppConfig

/**
 * Google Places (REST) — a reliable address through Place Details (geometry + address_components).
 */
class PlacesAutocompleteClient(
    private val apiKey: String = "YOUR_PLACES_API_KEY".trim().removeSurrounding("\"")
) {

    data class Prediction(
        val placeId: String,
        val primaryText: String,
        val secondaryText: String
    )

    data class ResolvedPlace(
        val latitude: Double,
        val longitude: Double,
        val street: String,
        val city: String,
        val zip: String,
        val countryCode: String
    )

    suspend fun autocomplete(
        input: String,
        sessionToken: String?,
        biasLat: Double?,
        biasLng: Double?
    ): List<Prediction> = withContext(Dispatchers.IO) {
        /**
         * Text shorter than two characters after trimming, or a blank key, returns an empty list
         * without any network request.
         */
        if (input.trim().length < 2 || apiKey.isBlank()) return@withContext emptyList()
        val enc = URLEncoder.encode(input.trim(), StandardCharsets.UTF_8.name())
        val sb = StringBuilder(
            "${AppConfig.googlePlacesApiBaseUrl}/autocomplete/json" +
                "?input=$enc&types=address"
        )
        /**
         * The bias is added only when both coordinates are present and finite, so a NaN never
         * reaches the query; the radius is 50 km, since Places uses meters.
         */
        if (biasLat != null && biasLng != null &&
            biasLat.isFinite() && biasLng.isFinite()
        ) {
            sb.append("&location=$biasLat,$biasLng&radius=50000")
        }
        if (!sessionToken.isNullOrBlank()) {
            sb.append("&sessiontoken=").append(URLEncoder.encode(sessionToken, StandardCharsets.UTF_8.name()))
        }
        sb.append("&key=").append(URLEncoder.encode(apiKey.trim(), StandardCharsets.UTF_8.name()))

        val json = httpGetJson(sb.toString()) ?: return@withContext emptyList()
        val arr = json.optJSONArray("predictions") ?: return@withContext emptyList()
        val out = ArrayList<Prediction>(arr.length())
        for (i in 0 until arr.length()) {
            val prediction = arr.optJSONObject(i) ?: continue
            val placeId = prediction.optString("place_id").orEmpty()
            if (placeId.isEmpty()) continue
            val structured = prediction.optJSONObject("structured_formatting")
            // Without structured main_text, the primary text is the description up to its first
            // comma, e.g. "12 Main St, Springfield" gives "12 Main St".
            val primary = structured?.optString("main_text").orEmpty().ifEmpty {
                prediction.optString("description").substringBefore(",").trim()
            }
            val secondary = structured?.optString("secondary_text").orEmpty()
            out.add(Prediction(placeId, primary, secondary))
        }
        /**
         * The cap of eight applies after predictions without a place_id have been skipped.
         */
        out.take(8)
    }

    suspend fun resolvePlace(placeId: String, sessionToken: String?): ResolvedPlace? =
        withContext(Dispatchers.IO) {
            if (placeId.isBlank() || apiKey.isBlank()) return@withContext null
            val enc = URLEncoder.encode(placeId, StandardCharsets.UTF_8.name())
            val sb = StringBuilder(
                "${AppConfig.googlePlacesApiBaseUrl}/details/json" +
                    "?place_id=$enc&fields=geometry,address_component,formatted_address"
            )
            if (!sessionToken.isNullOrBlank()) {
                sb.append("&sessiontoken=").append(URLEncoder.encode(sessionToken, StandardCharsets.UTF_8.name()))
            }
            sb.append("&key=").append(URLEncoder.encode(apiKey.trim(), StandardCharsets.UTF_8.name()))

            val json = httpGetJson(sb.toString()) ?: return@withContext null
            val result = json.optJSONObject("result") ?: return@withContext null
            val loc = result.optJSONObject("geometry")?.optJSONObject("location") ?: return@withContext null
            // NaN defaults make a missing lat or lng fail the finite check below, so the method
            // returns null.
            val lat = loc.optDouble("lat", Double.NaN)
            val lng = loc.optDouble("lng", Double.NaN)
            if (!lat.isFinite() || !lng.isFinite()) return@withContext null

            var streetNumber = ""
            var route = ""
            var city = ""
            var postcode = ""
            var countryShort = ""
            val comps = result.optJSONArray("address_components")
            if (comps != null) {
                for (i in 0 until comps.length()) {
                    val component = comps.optJSONObject(i) ?: continue
                    val types = component.optJSONArray("types") ?: continue
                    val set = (0 until types.length()).mapNotNull { types.optString(it) }.toSet()
                    val longName = component.optString("long_name").orEmpty()
                    val shortName = component.optString("short_name").orEmpty()
                    // Only the first matching branch runs for each component. Locality always
                    // overwrites city, while postal_town fills it only while it is still empty, so
                    // locality wins in either order.
                    when {
                        set.contains("street_number") -> streetNumber = longName
                        set.contains("route") -> route = longName
                        set.contains("locality") ||
                            (set.contains("postal_town") && city.isEmpty()) -> city = longName
                        set.contains("postal_code") -> postcode = longName
                        // The short country name is uppercased with a fixed locale, e.g. "us"
                        // gives "US", so a device locale such as Turkish cannot alter letters.
                        set.contains("country") -> countryShort = shortName.uppercase(Locale.ROOT)
                    }
                }
            }
            // Joins the number and route with a space, e.g. "221B" and "Baker Street" give "221B
            // Baker Street". If both are empty, the text of formatted_address before its first
            // comma is used instead.
            val streetLine = listOf(streetNumber, route).filter { it.isNotEmpty() }.joinToString(" ").trim()
            val fallbackStreet = result.optString("formatted_address").substringBefore(",").trim()
            val street = if (streetLine.isNotEmpty()) streetLine else fallbackStreet
            // With no country component, the code falls back to "US".
            val countryCode = if (countryShort.isEmpty()) "US" else countryShort
            ResolvedPlace(
                latitude = lat,
                longitude = lng,
                street = street,
                city = city,
                zip = postcode,
                countryCode = countryCode
            )
        }

    private fun httpGetJson(urlStr: String): JSONObject? = try {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 15_000
        conn.readTimeout = 15_000
        val code = conn.responseCode
        // A non-2xx response reads the error stream, so its body is still parsed as JSON. Any
        // throw, such as a null stream or text that isn't JSON, is caught and yields null.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).readText()
        conn.disconnect()
        JSONObject(text)
    } catch (_: Throwable) {
        null
    }
}
