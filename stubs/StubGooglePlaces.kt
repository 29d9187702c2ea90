// Stands in for Google Places REST (/maps/api/place/autocomplete/json and /details/json) over the seed data's address list.
package besti.stubs

import kotlinx.serialization.json.JsonObject

internal object StubGooglePlaces {
    fun handle(req: StubRequest): StubResponse {
        // Any non-blank key is accepted, whereas Google also rejects keys that are invalid or not
        // enabled for Places.
        if (req.param("key").isNullOrBlank()) {
            return StubResponse.json(200, StubJson.obj("predictions" to emptyList<Any>(), "status" to "REQUEST_DENIED", "error_message" to "You must use an API key to authenticate each request to Google Maps Platform APIs."))
        }
        return when (req.path.removePrefix("/maps/api/place/").trimEnd('/')) {
            "autocomplete/json" -> autocomplete(req)
            "details/json" -> details(req)
            else -> StubResponse.json(404, StubJson.obj("status" to "INVALID_REQUEST"))
        }
    }

    private fun s(a: JsonObject, k: String) = StubJson.text(a[k]).orEmpty()

    private fun mainText(a: JsonObject) = listOf(s(a, "street_number"), s(a, "route")).filter { it.isNotEmpty() }.joinToString(" ")

    private fun secondaryText(a: JsonObject) = listOf(s(a, "city"), "${s(a, "state_code")} ${s(a, "zip")}".trim(), s(a, "country"))
        .filter { it.isNotEmpty() }.joinToString(", ")

    private fun description(a: JsonObject) = "${mainText(a)}, ${secondaryText(a)}"

    private fun autocomplete(req: StubRequest): StubResponse {
        val words = StubSearch.words(req.param("input").orEmpty())
        // Location only reorders matches here; radius, components and the other restriction
        // parameters that Google honours are ignored.
        val bias = req.param("location")?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() }?.takeIf { it.size == 2 }
        val matches = StubSeed.addresses.filter { a ->
            val d = description(a).lowercase()
            words.isNotEmpty() && words.all { d.contains(it) }
        }.sortedBy { a ->
            if (bias == null) 0.0 else StubGeo.distanceKm(bias[0], bias[1], StubJson.double(a["lat"]) ?: 0.0, StubJson.double(a["lng"]) ?: 0.0)
        }.take(5)
        val predictions = matches.map { a ->
            StubJson.obj(
                "description" to description(a),
                "place_id" to s(a, "place_id"),
                "structured_formatting" to mapOf("main_text" to mainText(a), "secondary_text" to secondaryText(a)),
                "types" to listOf("street_address", "geocode"),
            )
        }
        return StubResponse.json(200, StubJson.obj("predictions" to predictions, "status" to if (predictions.isEmpty()) "ZERO_RESULTS" else "OK"))
    }

    private fun details(req: StubRequest): StubResponse {
        // The fields parameter is ignored, so every field is returned, unlike Google, which
        // returns only the requested fields.
        val id = req.param("place_id").orEmpty()
        val a = StubSeed.addresses.firstOrNull { s(it, "place_id") == id }
            ?: return StubResponse.json(200, StubJson.obj("status" to "NOT_FOUND"))
        fun comp(long: String, short: String, vararg types: String) = mapOf("long_name" to long, "short_name" to short, "types" to types.toList())
        val components = listOf(
            comp(s(a, "street_number"), s(a, "street_number"), "street_number"),
            comp(s(a, "route"), s(a, "route"), "route"),
            comp(s(a, "city"), s(a, "city"), "locality", "political"),
            comp(s(a, "state"), s(a, "state_code"), "administrative_area_level_1", "political"),
            comp(s(a, "country"), s(a, "country_code"), "country", "political"),
            comp(s(a, "zip"), s(a, "zip"), "postal_code"),
        ).filter { (it["long_name"] as String).isNotEmpty() }
        return StubResponse.json(200, StubJson.obj(
            "result" to StubJson.obj(
                "place_id" to id,
                "formatted_address" to description(a),
                "geometry" to mapOf("location" to mapOf("lat" to StubJson.double(a["lat"]), "lng" to StubJson.double(a["lng"]))),
                "address_components" to components,
            ),
            "status" to "OK",
        ))
    }
}
