// Stands in for the backend's place search index: ranks the merchants table by text match, then distance (used by /api/places/search, the search_merchants RPC and the chat stand-in).
package besti.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Scores each merchant against each query word with wordScore, from 5 for a whole word of the name
 * down to 1 for a hit in the description or address. A word longer than three letters is also
 * tried without a trailing s, so "tacos" scores 5 against a name word "taco". rank drops rows
 * outside the radius or failing the word rule, then sorts by total score, distance and name. There
 * is no stored index: every call rereads the merchants, merchant_tags and merchant_images tables,
 * and document builds its record from them the same way.
 */
internal object StubSearch {
    class Hit(val row: Row, val score: Int, val distanceKm: Double?)

    fun words(text: String): List<String> =
        text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.distinct()

    fun tagsOf(merchantId: String?): List<String> =
        StubRest.table("merchant_tags").orEmpty()
            .filter { StubJson.text(it["merchant_id"]) == merchantId }
            .sortedBy { StubJson.double(it["sort_order"]) ?: Double.MAX_VALUE }
            .mapNotNull { StubJson.text(it["tag"]) }

    private fun addressText(m: Row) = listOf("readable_address", "street", "city", "state", "zip", "country")
        .mapNotNull { StubJson.text(m[it]) }.joinToString(" ").lowercase()

    /** How well one word matches a merchant: 0 = not at all. */
    private fun wordScore(word: String, name: String, tags: List<String>, description: String, address: String): Int {
        val forms = listOfNotNull(word, word.removeSuffix("s").takeIf { word.length > 3 && it != word })
        var best = 0
        for (w in forms) {
            val s = when {
                name.split(Regex("[^\\p{L}\\p{N}]+")).any { it == w } -> 5
                name.contains(w) -> 4
                tags.any { it == w } -> 3
                tags.any { it.contains(w) } -> 2
                description.contains(w) || address.contains(w) -> 1
                else -> 0
            }
            if (s > best) best = s
        }
        return best
    }

    /**
     * Merchants within [radiusKm] of (lat, lng) (when both are given) matching [query]'s words — every word when
     * [requireAll], any word otherwise; all of them when the query has no words. Best match first, then nearest.
     */
    fun rank(query: String, lat: Double?, lng: Double?, radiusKm: Double?, requireAll: Boolean = true): List<Hit> {
        val ws = words(query)
        val haveCenter = lat != null && lng != null
        return StubRest.table("merchants").orEmpty().mapNotNull { m ->
            val ll = StubGeo.latLng(m["location"])
            val dist = if (haveCenter && ll != null) StubGeo.distanceKm(lat!!, lng!!, ll.first, ll.second) else null
            if (haveCenter && radiusKm != null && radiusKm > 0 && (dist == null || dist > radiusKm)) return@mapNotNull null
            val name = StubJson.text(m["name"]).orEmpty().lowercase()
            val tags = tagsOf(StubJson.text(m["id"])).map { it.lowercase().removePrefix("#") }
            val description = StubJson.text(m["description"]).orEmpty().lowercase()
            val address = addressText(m)
            val scores = ws.map { wordScore(it, name, tags, description, address) }
            if (ws.isNotEmpty() && (if (requireAll) scores.any { it == 0 } else scores.all { it == 0 })) return@mapNotNull null
            Hit(m, scores.sum(), dist)
        }.sortedWith(
            compareByDescending<Hit> { it.score }
                .thenBy { it.distanceKm ?: Double.MAX_VALUE }
                .thenBy { StubJson.text(it.row["name"]).orEmpty() },
        )
    }

    /** The search document of a merchant, in the fields the app's search client reads. */
    fun document(m: Row): JsonObject {
        val id = StubJson.text(m["id"])
        val ll = StubGeo.latLng(m["location"])
        val images = StubRest.table("merchant_images").orEmpty()
            .filter { StubJson.text(it["merchant_id"]) == id }
            .sortedBy { StubJson.double(it["sort_order"]) ?: Double.MAX_VALUE }
            .map { img ->
                val url = StubJson.text(img["url"]).orEmpty()
                val type = StubJson.text(img["mime_type"]) ?: "image/jpeg"
                val thumb = if (type.startsWith("video/")) url.replace(Regex("\\.(mp4|mov|m4v|webm)$", RegexOption.IGNORE_CASE), ".jpg") else url
                StubJson.obj("url" to url, "ref" to StubJson.text(img["storage_ref"]), "type" to type, "thumbnail_url" to thumb)
            }
        val readable = StubJson.text(m["readable_address"]) ?: listOf("street", "city", "state", "zip", "country")
            .mapNotNull { StubJson.text(m[it])?.takeIf { s -> s.isNotBlank() } }.joinToString(", ")
        return StubJson.obj(
            "id" to id,
            "author_id" to StubJson.text(m["author_user_id"]),
            "name" to StubJson.text(m["name"]).orEmpty(),
            "description" to StubJson.text(m["description"]),
            "street" to StubJson.text(m["street"]),
            "city" to StubJson.text(m["city"]),
            "state" to StubJson.text(m["state"]),
            "zip" to StubJson.text(m["zip"]),
            "country" to StubJson.text(m["country"]),
            "readable_address" to readable,
            "location" to (ll?.let { listOf(it.first, it.second) }),
            "tags" to JsonArray(tagsOf(id).map { StubJson.el(it) }),
            "image_gallery" to JsonArray(images),
            "created_at" to StubJson.text(m["created_at"]),
        )
    }
}
