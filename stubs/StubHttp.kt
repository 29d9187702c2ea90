// Stands in for the HTTP layer of the backend stand-in: request/response plumbing and JSON helpers its parts share.
package besti.stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

/** One incoming request, decoded once. */
internal class StubRequest(
    val method: String,
    /** Decoded path, e.g. `/rest/v1/merchants`. */
    val path: String,
    /** Query pairs in their order, decoded. */
    val queryPairs: List<Pair<String, String>>,
    val headers: Map<String, List<String>>,
    val body: ByteArray,
) {
    fun param(name: String): String? = queryPairs.firstOrNull { it.first == name }?.second

    fun header(name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()

    /** The token after `Bearer ` in Authorization, if any. */
    val bearer: String?
        get() = header("Authorization")?.trim()?.let {
            if (it.startsWith("Bearer ", ignoreCase = true)) it.substring(7).trim().ifEmpty { null } else null
        }

    fun bodyText(): String = body.toString(Charsets.UTF_8)

    /** The body as JSON, or null when it is empty or not JSON. */
    fun json(): JsonElement? {
        val text = bodyText().trim()
        if (text.isEmpty()) return null
        // Bodies are parsed leniently, so unquoted keys or strings are accepted, where PostgREST
        // answers invalid JSON with a 400 error.
        return runCatching { StubJson.json.parseToJsonElement(text) }.getOrNull()
    }

    fun jsonObject(): JsonObject = json() as? JsonObject ?: JsonObject(emptyMap())

    companion object {
        fun from(ex: HttpExchange): StubRequest {
            val raw = ex.requestURI.rawQuery.orEmpty()
            val pairs = raw.split('&').filter { it.isNotEmpty() }.map { part ->
                val eq = part.indexOf('=')
                val k = if (eq < 0) part else part.substring(0, eq)
                val v = if (eq < 0) "" else part.substring(eq + 1)
                decode(k) to decode(v)
            }
            val headers = ex.requestHeaders.mapValues { it.value.toList() }
            return StubRequest(
                method = ex.requestMethod.uppercase(),
                path = ex.requestURI.path,
                queryPairs = pairs,
                headers = headers,
                body = ex.requestBody.readBytes(),
            )
        }

        private fun decode(s: String): String = URLDecoder.decode(s, Charsets.UTF_8)
    }
}

/** A response ready to send. */
internal class StubResponse(
    val status: Int,
    val body: ByteArray = ByteArray(0),
    val contentType: String? = "application/json",
    val headers: Map<String, String> = emptyMap(),
) {
    companion object {
        fun json(status: Int, element: JsonElement, headers: Map<String, String> = emptyMap()) =
            StubResponse(status, element.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8", headers)

        fun empty(status: Int, headers: Map<String, String> = emptyMap()) = StubResponse(status, ByteArray(0), null, headers)

        fun text(status: Int, text: String, type: String = "text/plain; charset=utf-8") =
            StubResponse(status, text.toByteArray(Charsets.UTF_8), type)

        fun redirect(status: Int, location: String) = StubResponse(status, ByteArray(0), null, mapOf("Location" to location))
    }
}

internal object StubJson {
    val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun now(): String = Instant.now().toString()

    fun uuid(): String = UUID.randomUUID().toString()

    fun randomToken(bytes: Int = 24): String {
        val b = ByteArray(bytes)
        java.security.SecureRandom().nextBytes(b)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    }

    fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to el(it.second) })

    /** Converts plain Kotlin values to JSON. */
    fun el(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to el(it.value) })
        is Iterable<*> -> JsonArray(v.map { el(it) })
        else -> JsonPrimitive(v.toString())
    }

    /** The text of a primitive (without quotes), null for JSON null or a missing value. */
    fun text(e: JsonElement?): String? = when (e) {
        null, JsonNull -> null
        is JsonPrimitive -> e.contentOrNull
        else -> e.toString()
    }

    fun double(e: JsonElement?): Double? = (e as? JsonPrimitive)?.let { it.doubleOrNull ?: it.contentOrNull?.toDoubleOrNull() }

    fun error(status: Int, message: String, code: String? = null): StubResponse =
        StubResponse.json(status, buildJsonObject {
            put("error", message)
            if (code != null) put("code", code)
        })
}
