// Stands in for PostGIS as far as the stand-in needs it: reading the point forms the app writes (EWKT, WKT, GeoJSON, hex EWKB) and distances on the sphere.
package besti.stubs

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal object StubGeo {
    /** GeoJSON point for (lat, lng), as PostgREST renders a geometry column. */
    fun point(lat: Double, lng: Double): JsonObject = StubJson.obj("type" to "Point", "coordinates" to listOf(lng, lat))

    /** Any accepted point form → a GeoJSON point; what cannot be read is kept as given. */
    fun toGeoJson(e: JsonElement?): JsonElement {
        // An unreadable location is stored unchanged, whereas PostGIS rejects input it cannot
        // parse as geometry with an error.
        val ll = latLng(e) ?: return e ?: JsonNull
        return point(ll.first, ll.second)
    }

    /** (lat, lng) of a stored or written location, or null. */
    fun latLng(e: JsonElement?): Pair<Double, Double>? = when (e) {
        null, JsonNull -> null
        is JsonObject -> {
            val coords = e["coordinates"] as? JsonArray
            if (coords != null && coords.size >= 2) {
                val x = StubJson.double(coords[0])
                val y = StubJson.double(coords[1])
                if (x != null && y != null) y to x else null
            } else {
                val lat = StubJson.double(e["lat"] ?: e["latitude"])
                val lng = StubJson.double(e["lng"] ?: e["longitude"] ?: e["lon"])
                if (lat != null && lng != null) lat to lng else null
            }
        }
        is JsonArray -> null
        is JsonPrimitive -> fromText(e.content.trim())
    }

    private fun fromText(s: String): Pair<Double, Double>? {
        if (s.startsWith("{")) return runCatching { latLng(StubJson.json.parseToJsonElement(s)) }.getOrNull()
        if (s.length >= 42 && s.all { it.isDigit() || it in "abcdefABCDEF" }) return fromHexEwkb(s)
        val m = Regex("POINT\\s*\\(\\s*(-?[0-9.eE+-]+)\\s+(-?[0-9.eE+-]+)\\s*\\)", RegexOption.IGNORE_CASE).find(s) ?: return null
        val x = m.groupValues[1].toDoubleOrNull() ?: return null
        val y = m.groupValues[2].toDoubleOrNull() ?: return null
        return y to x
    }

    private fun fromHexEwkb(hex: String): Pair<Double, Double>? {
        val bytes = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val bb = ByteBuffer.wrap(bytes).order(if (bytes[0].toInt() == 1) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)
        val type = bb.getInt(1)
        val off = if (type and 0x20000000 != 0) 9 else 5
        if (bytes.size < off + 16) return null
        return bb.getDouble(off + 8) to bb.getDouble(off)
    }

    /** Great-circle distance in km. */
    fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // Uses a sphere of mean radius, whereas PostGIS measures geography distance on the
        // spheroid by default, so results differ slightly.
        val r = 6371.0088
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
        return 2 * r * asin(sqrt(a))
    }
}
