/*
 * Converts a location field from PostgREST JSON into a latitude/longitude pair through the single
 * public entry latLng, which branches on the element's JSON shape. Objects take the GeoJSON
 * Feature/Point path, falling back to plain latitude/longitude keys, and arrays are read as [lon,
 * lat]. Strings are parsed again as JSON when they start with a brace or bracket, and are
 * otherwise decoded as hex EWKB or WKT. The only shared state is one lenient Json instance.
 */
package me.besti.bestiapp.data.places

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Parses location fields from PostgREST JSON given as GeoJSON, WKT or hex EWKB.
 */
object ExploreLocationParser {

    /**
     * Used only to parse string content that itself holds JSON.
     */
    private val lenientJson = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Returns (latitude, longitude), or (0, 0) if missing/unparseable. */
    fun latLng(element: JsonElement?): Pair<Double, Double> {
        if (element == null || element is JsonNull) return 0.0 to 0.0
        return when (element) {
            is JsonObject -> fromGeoJsonObject(element)
            is JsonArray -> arrayLonLatToLatLng(element) ?: (0.0 to 0.0)
            is JsonPrimitive -> {
                val raw = element.contentOrNull?.trim().orEmpty()
                if (raw.isEmpty()) return 0.0 to 0.0
                // A text column can hold serialized GeoJSON. If parsing fails or yields a
                // primitive, control falls through to the EWKB and WKT checks.
                if (raw.startsWith("{") || raw.startsWith("[")) {
                    val parsed = runCatching { lenientJson.parseToJsonElement(raw) }.getOrNull()
                    when (parsed) {
                        is JsonObject -> return fromGeoJsonObject(parsed)
                        is JsonArray -> return arrayLonLatToLatLng(parsed) ?: (0.0 to 0.0)
                        else -> {}
                    }
                }
                // An all-hex string cannot contain "POINT", so testing hex first keeps the two
                // formats apart.
                if (looksLikeHexEwkb(raw)) {
                    parseHexEwkbPoint(raw) ?: (0.0 to 0.0)
                } else {
                    parseWktPoint(raw) ?: (0.0 to 0.0)
                }
            }
        }
    }

    private fun fromGeoJsonObject(obj: JsonObject): Pair<Double, Double> {
        val type = obj["type"]?.jsonPrimitive?.contentOrNull
        // Kotlin's nullable equals returns false when "type" is absent. A Feature recurses into
        // its geometry, or reads coordinate keys on itself if there is no geometry object.
        if (type.equals("Feature", ignoreCase = true)) {
            val geom = obj["geometry"] as? JsonObject ?: return fromLatLngKeys(obj)
            return fromGeoJsonObject(geom)
        }
        if (type.equals("Point", ignoreCase = true)) {
            val coords = obj["coordinates"] as? JsonArray ?: return fromLatLngKeys(obj)
            return arrayLonLatToLatLng(coords) ?: fromLatLngKeys(obj)
        }
        return fromLatLngKeys(obj)
    }

    /** GeoJSON [lon, lat, …] → lat/lng via latLngFromTwoNumbers. */
    private fun arrayLonLatToLatLng(coords: JsonArray): Pair<Double, Double>? {
        // Extra elements such as altitude are ignored. A null result lets callers substitute (0,
        // 0) or try key lookup.
        if (coords.size < 2) return null
        val x = jsonCoordinate(coords[0]) ?: return null
        val y = jsonCoordinate(coords[1]) ?: return null
        return latLngFromTwoNumbers(x, y)
    }

    private fun jsonCoordinate(el: JsonElement): Double? {
        if (el !is JsonPrimitive) return null
        // Accepts both JSON numbers and numeric strings such as " 12.5 ".
        return el.doubleOrNull ?: el.contentOrNull?.trim()?.toDoubleOrNull()
    }

    private fun fromLatLngKeys(obj: JsonObject): Pair<Double, Double> {
        // "latitude" wins over "lat", and "longitude" over "lng" over "lon". Both values must
        // resolve, otherwise the result is (0, 0).
        val lat = obj["latitude"]?.jsonPrimitive?.doubleOrNull
            ?: obj["lat"]?.jsonPrimitive?.doubleOrNull
        val lng = obj["longitude"]?.jsonPrimitive?.doubleOrNull
            ?: obj["lng"]?.jsonPrimitive?.doubleOrNull
            ?: obj["lon"]?.jsonPrimitive?.doubleOrNull
        if (lat != null && lng != null) return lat to lng
        return 0.0 to 0.0
    }

    /**
     * Eighteen characters make nine bytes, but the parser below still needs at least 21 bytes.
     */
    private fun looksLikeHexEwkb(s: String): Boolean =
        s.trim().length >= 18 && s.trim().all { it.isDigit() || it in "abcdefABCDEF" }

    private fun parseHexEwkbPoint(hex: String): Pair<Double, Double>? {
        val bytes = runCatching {
            hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        }.getOrNull() ?: return null
        // 21 bytes hold one byte-order byte, a four-byte type and two eight-byte doubles.
        if (bytes.size < 21) return null
        // Only little-endian encoding is supported
        if (bytes[0].toInt() != 1) return null
        val typeRaw = readUint32Le(bytes, 1)
        // EWKB SRID flag: a 4-byte SRID follows the type
        val hasSrid = (typeRaw and 0x20000000) != 0
        var off = 5
        // X starts after the order and type bytes, or four bytes later when an SRID is present.
        // With an SRID, 25 bytes are needed.
        if (hasSrid) off = 9
        if (bytes.size < off + 16) return null
        val x = readFloat64Le(bytes, off)
        val y = readFloat64Le(bytes, off + 8)
        // EWKB stores x before y. When latLngFromTwoNumbers yields null, x is taken as longitude.
        return latLngFromTwoNumbers(x, y) ?: (y to x)
    }

    private fun readUint32Le(buf: ByteArray, offset: Int): Int {
        var v = 0
        for (i in 0 until 4) {
            val b = buf[offset + i].toInt() and 0xff
            // Byte i fills bits 8i to 8i+7. For example, bytes 01 00 00 20 give 0x20000001, which
            // has the SRID flag set.
            v = v or (b shl (8 * i))
        }
        return v
    }

    private fun readFloat64Le(buf: ByteArray, offset: Int): Double {
        var bits = 0L
        for (i in 0 until 8) {
            val b = buf[offset + i].toLong() and 0xff
            bits = bits or (b shl (8 * i))
        }
        // Reinterprets the assembled 64 bits as an IEEE 754 double.
        return java.lang.Double.longBitsToDouble(bits)
    }

    private fun parseWktPoint(s: String): Pair<Double, Double>? {
        var str = s.trim()
        val semi = str.indexOf(';')
        // Strips a prefix such as "SRID=4326;". The range check requires text after the semicolon.
        if (str.startsWith("SRID=", ignoreCase = true) && semi in 1 until str.lastIndex) {
            str = str.substring(semi + 1).trim()
        }
        val pointIdx = str.indexOf("POINT", ignoreCase = true)
        if (pointIdx < 0) return null
        val open = str.indexOf('(', pointIdx)
        val close = str.lastIndexOf(')')
        if (open < 0 || close <= open) return null
        val inner = str.substring(open + 1, close).trim()
        // "POINT(10.7 59.9)" gives a=10.7 and b=59.9, with fallback (59.9, 10.7). A third value,
        // as in POINT Z, is ignored.
        val parts = inner.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (parts.size < 2) return null
        val a = parts[0].toDoubleOrNull() ?: return null
        val b = parts[1].toDoubleOrNull() ?: return null
        return latLngFromTwoNumbers(a, b) ?: (b to a)
    }
}
