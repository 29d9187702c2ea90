/*
 * Every call goes through post, which runs a blocking HttpURLConnection request on Dispatchers.IO
 * and returns the status and body, reading the error stream for non-2xx codes. Each public method
 * then reads the status its own way. The chat call throws PlacesChatApiException, password
 * migration folds everything into a Boolean, and OAuth reconciliation maps 409 to AccountMismatch
 * and other failures to Http.
 */
package me.besti.bestiapp.data.remote

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import me.besti.bestiapp.core.config.AppConfig

/** Client of the app's own HTTP API under [AppConfig.bestiApiBaseUrl]. */
class BestiApiClient(
    private val baseUrl: String = AppConfig.bestiApiBaseUrl,
    private val json: Json = Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = false },
) {

    private class Response(val code: Int, val body: String)

    suspend fun postPlacesChat(request: PlacesChatRequestDto, accessToken: String): PlacesChatResponseDto {
        val res = post("/api/places/chat", json.encodeToString(PlacesChatRequestDto.serializer(), request), accessToken)
        if (res.code !in 200..299) {
            // The error body is used only if it decodes; otherwise the message falls back to the
            // status, e.g. "HTTP 502" with a null code.
            val err = runCatching { json.decodeFromString(PlacesChatApiErrorDto.serializer(), res.body) }.getOrNull()
            throw PlacesChatApiException(res.code, err?.error ?: "HTTP ${res.code}", err?.code)
        }
        return json.decodeFromString(PlacesChatResponseDto.serializer(), res.body)
    }

    /** True only when the API migrated the legacy password; any refusal or failure gives false. */
    suspend fun attemptFirebasePasswordMigration(email: String, password: String): Boolean = runCatching {
        val body = buildJsonObject {
            put("email", email.trim())
            put("password", password)
        }.toString()
        val res = post("/api/auth/migrate-password", body, null)
        // A 2xx with a missing, non-boolean or false migrated field gives false, and runCatching
        // turns unparsable JSON into false as well.
        res.code in 200..299 &&
            json.parseToJsonElement(res.body).jsonObject["migrated"]?.jsonPrimitive?.booleanOrNull == true
    }.getOrDefault(false)

    suspend fun reconcileOAuthSession(accessToken: String) {
        val res = post("/api/auth/reconcile-oauth", "{}", accessToken)
        // 409 is checked before the generic range, so it gets its own exception.
        if (res.code == 409) throw BestiApiException.AccountMismatch
        if (res.code !in 200..299) throw BestiApiException.Http(res.code, res.body.take(200))
    }

    private suspend fun post(path: String, body: String, accessToken: String?): Response = withContext(Dispatchers.IO) {
        // trimEnd stops a doubled slash when the base URL ends in one and the path starts with
        // one.
        val conn = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            if (accessToken != null) conn.setRequestProperty("Authorization", "Bearer $accessToken")
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // The body is fully written and its stream closed before responseCode waits for the
            // reply.
            val code = conn.responseCode
            // errorStream can be null, e.g. when there is no error body; the body then becomes an
            // empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            Response(code, stream?.bufferedReader()?.readText().orEmpty())
        } finally {
            conn.disconnect()
        }
    }
}
