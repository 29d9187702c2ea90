// Stands in for the app's own HTTP API (/api/places/search, /api/places/chat with a plain rule-based "AI", /api/auth/migrate-password, /api/auth/reconcile-oauth).
package besti.stubs

import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal object StubAppApi {
    fun handle(req: StubRequest): StubResponse = when ("${req.method} ${req.path.trimEnd('/')}") {
        "GET /api/places/search" -> search(req)
        "POST /api/places/chat" -> chat(req)
        "POST /api/auth/migrate-password" -> migratePassword(req)
        "POST /api/auth/reconcile-oauth" -> reconcileOAuth(req)
        else -> StubJson.error(404, "Not found: ${req.method} ${req.path}", "NOT_FOUND")
    }

    /** A search whose `q` is a key here waits (outside the server's lock) until its latch opens, so a test can make it finish last. */
    val searchHolds = java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.CountDownLatch>()

    /** `q` of each search that reached its hold. */
    val heldSearches: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    fun awaitSearchHold(req: StubRequest) {
        if (req.path.trimEnd('/') != "/api/places/search") return
        val q = req.param("q").orEmpty()
        val latch = searchHolds[q] ?: return
        heldSearches += q
        latch.await(30, java.util.concurrent.TimeUnit.SECONDS)
    }

    private fun search(req: StubRequest): StubResponse {
        if (StubServer.failSearches.get() > 0) {
            StubServer.failSearches.decrementAndGet()
            return StubJson.error(500, "Search is unavailable right now", "SEARCH_FAILED")
        }
        val q = req.param("q").orEmpty()
        val lat = req.param("lat")?.toDoubleOrNull()
        val lng = req.param("lng")?.toDoubleOrNull()
        val both = lat != null && lng != null
        val km = req.param("distanceKm")?.toDoubleOrNull()
        val hits = StubSearch.rank(q, if (both) lat else null, if (both) lng else null, km)
        return StubResponse.json(200, StubJson.obj(
            "found" to hits.size,
            "hits" to hits.map { h ->
                StubJson.obj(
                    "document" to StubSearch.document(h.row),
                    "text_match" to h.score,
                    "geo_distance_meters" to h.distanceKm?.let { Math.round(it * 1000) },
                )
            },
        ))
    }

    private val stopWords = setOf(
        "the", "and", "for", "with", "near", "nearby", "around", "here", "there", "any", "some", "place", "places",
        "spot", "spots", "good", "best", "great", "nice", "find", "show", "want", "looking", "where", "what", "can",
        "you", "recommend", "please", "get", "like", "me", "is", "are", "a", "an", "to", "of", "in", "on", "at", "i",
        "my", "we", "our", "us", "that", "this", "it", "do", "does", "have", "has", "also", "more", "else", "other",
        "something", "somewhere", "today", "tonight", "now", "open", "go", "grab", "eat", "which",
    )

    private fun contentWords(text: String) = StubSearch.words(text).filter { it.length >= 3 && it !in stopWords }

    /** When true the chat answers 403, as the API does for an account that is not an admin. */
    @Volatile var chatAdminOnly = false

    /** (bearer token, body) of each chat request since the last reset, for tests to check. */
    val chatRequests = mutableListOf<Pair<String?, JsonObject>>()

    private fun chat(req: StubRequest): StubResponse {
        chatRequests += req.bearer to req.jsonObject()
        val user = StubAuth.userForToken(req.bearer)
            ?: return StubJson.error(401, "Missing or expired session token", "UNAUTHORIZED")
        if (chatAdminOnly) return StubJson.error(403, "The places chat is limited to admins", "FORBIDDEN")
        val body = req.json() as? JsonObject ?: return StubJson.error(400, "Body must be a JSON object", "BAD_REQUEST")
        val message = StubJson.text(body["message"])?.trim().orEmpty()
        if (message.isEmpty()) return StubJson.error(400, "message is required", "BAD_REQUEST")
        val lat = StubJson.double(body["lat"])
        val lng = StubJson.double(body["lng"])
        if (lat == null || lng == null) return StubJson.error(400, "Your location is needed to find places near you", "NEED_LOCATION")
        val radius = StubJson.double(body["radiusKm"])?.takeIf { it > 0 } ?: 50.0
        val count = (StubJson.double(body["matchCount"])?.toInt() ?: 8).coerceIn(1, 20)

        var words = contentWords(message)
        var hits = if (words.isEmpty()) emptyList() else StubSearch.rank(words.joinToString(" "), lat, lng, radius, requireAll = false)
        if (hits.isEmpty()) {
            // A follow-up ("any cheaper?") falls back to the words of the previous user turns.
            val earlier = (body["history"] as? JsonArray).orEmpty()
                .filterIsInstance<JsonObject>()
                .filter { StubJson.text(it["role"]) == "user" }
                .mapNotNull { StubJson.text(it["content"]) }
            for (turn in earlier.reversed()) {
                words = contentWords(turn)
                if (words.isEmpty()) continue
                hits = StubSearch.rank(words.joinToString(" "), lat, lng, radius, requireAll = false)
                if (hits.isNotEmpty()) break
            }
        }
        val places = hits.take(count)
        val reply = if (places.isEmpty()) {
            "I couldn't find any places matching \"$message\" within ${fmtKm(radius)} of you. Try other words, like a kind of food or a neighbourhood."
        } else {
            val named = places.take(3)
            val listText = named.joinToString("; ") { h ->
                val tags = StubSearch.tagsOf(StubJson.text(h.row["id"])).take(2).joinToString(", ")
                "**${StubJson.text(h.row["name"])}**" + (h.distanceKm?.let { " (${fmtKm(it)} away" + (if (tags.isNotEmpty()) ", $tags" else "") + ")" } ?: "")
            }
            val first = "Hi ${firstName(user)}! For \"$message\" I'd suggest $listText."
            if (places.size > named.size) "$first\n\nI found ${places.size - named.size} more that could fit, listed below." else first
        }
        return StubResponse.json(200, StubJson.obj(
            "reply" to reply,
            "places" to places.map { placeDto(it.row) },
            "location" to StubJson.obj("lat" to lat, "lng" to lng, "source" to "request", "label" to ""),
            "retrieval" to StubJson.obj(
                "usedEmbedding" to false, "embeddingRpcError" to null, "textSearchRpcError" to null,
                "usedGoogleFallback" to false, "googlePlaceCount" to 0,
            ),
        ))
    }

    private fun firstName(u: AuthUser): String =
        (StubJson.text(u.userMetadata["full_name"]) ?: StubJson.text(u.userMetadata["name"]) ?: u.email.substringBefore('@'))
            .trim().substringBefore(' ')

    private fun fmtKm(km: Double) = String.format(Locale.ROOT, "%.1f km", km)

    private fun placeDto(m: Row): JsonObject {
        val id = StubJson.text(m["id"])
        val image = StubRest.table("merchant_images").orEmpty()
            .filter { StubJson.text(it["merchant_id"]) == id }
            .minByOrNull { StubJson.double(it["sort_order"]) ?: Double.MAX_VALUE }
        return StubJson.obj(
            "id" to id,
            "name" to StubJson.text(m["name"]).orEmpty(),
            "city" to StubJson.text(m["city"]),
            "readable_address" to StubJson.text(m["readable_address"]),
            "description" to StubJson.text(m["description"]),
            "tags" to StubSearch.tagsOf(id),
            "imageUrl" to image?.let { StubJson.text(it["url"]) },
            // Only Google results carry a Maps link; Besti places open in the app.
            "mapsUrl" to null,
            "source" to "besti",
        )
    }

    private fun migratePassword(req: StubRequest): StubResponse {
        val body = req.jsonObject()
        val email = StubJson.text(body["email"])?.trim().orEmpty()
        val password = StubJson.text(body["password"]).orEmpty()
        val legacy = StubSeed.legacyAccounts.firstOrNull { it.email.equals(email, ignoreCase = true) }
        if (legacy == null || legacy.password != password || StubAuth.userByEmail(email) != null) {
            return StubResponse.json(200, StubJson.obj("migrated" to false))
        }
        val u = StubAuth.createUser(
            StubJson.uuid(), legacy.email, password, confirmed = true,
            metadata = mapOf("full_name" to JsonPrimitive(legacy.name), "phone_number" to JsonPrimitive(legacy.phone)),
        )
        StubRest.table("app_users")?.filter { StubJson.text(it["firebase_uid"]) == legacy.firebaseUid }?.forEach {
            it["supabase_user_id"] = JsonPrimitive(u.id)
        }
        return StubResponse.json(200, StubJson.obj("migrated" to true))
    }

    /** Makes sure the OAuth user has an `app_users` row: its own, or the row with its email when that one is unclaimed. */
    private fun reconcileOAuth(req: StubRequest): StubResponse {
        val u = StubAuth.userForToken(req.bearer) ?: return StubJson.error(401, "Missing or expired session token", "UNAUTHORIZED")
        val rows = StubRest.table("app_users")!!
        if (rows.any { StubJson.text(it["supabase_user_id"]) == u.id }) return StubResponse.json(200, StubJson.obj("ok" to true))
        val byEmail = rows.firstOrNull { StubJson.text(it["email"]).equals(u.email, ignoreCase = true) }
        if (byEmail != null) {
            val owner = StubJson.text(byEmail["supabase_user_id"])
            if (owner != null && owner != u.id) return StubJson.error(409, "This email belongs to another Besti account", "ACCOUNT_MISMATCH")
            byEmail["supabase_user_id"] = JsonPrimitive(u.id)
            return StubResponse.json(200, StubJson.obj("ok" to true, "linked" to true))
        }
        val name = StubJson.text(u.userMetadata["full_name"]) ?: StubJson.text(u.userMetadata["name"]) ?: u.email.substringBefore('@')
        rows += StubRest.withDefaults("app_users", StubJson.obj(
            "firebase_uid" to u.id,
            "supabase_user_id" to u.id,
            "email" to u.email,
            "name" to name,
            "phone_number" to "",
            "number_of_posts" to 0,
            "number_of_reactions" to 0,
            "liked_posts" to emptyList<String>(),
            "is_first_login" to true,
            "is_confirmed" to true,
            "profile_picture_url" to mapOf("ref" to "", "url" to ""),
            "blocked_users" to emptyList<String>(),
            "user_name" to name.substringBefore(' ').lowercase(),
        ))
        return StubResponse.json(200, StubJson.obj("ok" to true, "created" to true))
    }
}

private fun JsonArray?.orEmpty(): List<kotlinx.serialization.json.JsonElement> = this ?: emptyList()
