// Stands in for Supabase Auth (GoTrue, /auth/v1): email sign-up with a confirmation link, password and refresh-token sign-in, user, logout, resend, recover, account deletion, and a plain Google sign-in page.
package besti.stubs

import java.net.URLEncoder
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class AuthUser(
    val id: String,
    var email: String,
    var password: String?,
    var confirmedAt: String?,
    val createdAt: String,
    var userMetadata: Map<String, JsonElement>,
    var providers: MutableList<String>,
) {
    var confirmationSentAt: String? = null
    var recoverySentAt: String? = null
    var lastSignInAt: String? = null
    var updatedAt: String = createdAt
}

internal class AccessGrant(val userId: String, val expiresAtMillis: Long)

internal object StubAuth {
    const val TOKEN_SECONDS = 3600L

    val users = LinkedHashMap<String, AuthUser>()
    val accessTokens = HashMap<String, AccessGrant>()
    private val refreshTokens = HashMap<String, String>()
    /** Link token → (user id, kind). */
    private val linkTokens = HashMap<String, Pair<String, String>>()
    /** Link tokens whose request used PKCE: opening them goes back to the app with `?code=` instead of tokens. */
    private val pkceLinks = HashSet<String>()
    /** PKCE auth code → user id. */
    private val authCodes = HashMap<String, String>()

    fun reset() {
        users.clear()
        accessTokens.clear()
        refreshTokens.clear()
        linkTokens.clear()
        pkceLinks.clear()
        authCodes.clear()
    }

    fun userByEmail(email: String): AuthUser? = users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    /** The signed-in user an access token belongs to, or null when the token is unknown or expired. */
    fun userForToken(token: String?): AuthUser? {
        if (token == null) return null
        val grant = accessTokens[token] ?: return null
        if (grant.expiresAtMillis < Instant.now().toEpochMilli()) {
            accessTokens.remove(token)
            return null
        }
        return users[grant.userId]
    }

    fun createUser(id: String, email: String, password: String?, confirmed: Boolean, metadata: Map<String, JsonElement>, provider: String = "email"): AuthUser {
        val now = StubJson.now()
        val meta = LinkedHashMap(metadata)
        meta["email"] = JsonPrimitive(email)
        meta["email_verified"] = JsonPrimitive(confirmed)
        meta["phone_verified"] = JsonPrimitive(false)
        meta["sub"] = JsonPrimitive(id)
        val u = AuthUser(id, email, password, if (confirmed) now else null, now, meta, mutableListOf(provider))
        users[id] = u
        return u
    }

    fun userJson(u: AuthUser): JsonObject = StubJson.obj(
        "id" to u.id,
        "aud" to "authenticated",
        "role" to "authenticated",
        "email" to u.email,
        "email_confirmed_at" to u.confirmedAt,
        "confirmed_at" to u.confirmedAt,
        "confirmation_sent_at" to u.confirmationSentAt,
        "recovery_sent_at" to u.recoverySentAt,
        "last_sign_in_at" to u.lastSignInAt,
        "phone" to "",
        "app_metadata" to mapOf("provider" to u.providers.first(), "providers" to u.providers),
        "user_metadata" to JsonObject(u.userMetadata),
        "created_at" to u.createdAt,
        "updated_at" to u.updatedAt,
        "is_anonymous" to false,
    )

    private fun jwt(u: AuthUser, expSeconds: Long): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val header = """{"alg":"HS256","typ":"JWT"}"""
        val payload = StubJson.obj(
            "aud" to "authenticated",
            "exp" to expSeconds,
            "iat" to Instant.now().epochSecond,
            "sub" to u.id,
            "email" to u.email,
            "role" to "authenticated",
            "session_id" to StubJson.uuid(),
        ).toString()
        // The third segment is random text, not the HS256 signature over the first two that the
        // header claims and that GoTrue issues. These tokens are honoured only through the
        // accessTokens lookup.
        return enc.encodeToString(header.toByteArray()) + "." + enc.encodeToString(payload.toByteArray()) + "." + StubJson.randomToken(32)
    }

    /** Issues a new session for [u] (access token valid [TOKEN_SECONDS]). */
    fun issueSession(u: AuthUser): JsonObject {
        val exp = Instant.now().epochSecond + TOKEN_SECONDS
        val access = jwt(u, exp)
        accessTokens[access] = AccessGrant(u.id, exp * 1000)
        val refresh = StubJson.randomToken(16)
        refreshTokens[refresh] = u.id
        u.lastSignInAt = StubJson.now()
        return StubJson.obj(
            "access_token" to access,
            "token_type" to "bearer",
            "expires_in" to TOKEN_SECONDS,
            "expires_at" to exp,
            "refresh_token" to refresh,
            "user" to userJson(u),
        )
    }

    /** Drops every token of [userId]. */
    fun revokeAll(userId: String) {
        accessTokens.entries.removeIf { it.value.userId == userId }
        refreshTokens.entries.removeIf { it.value == userId }
    }

    private fun err(status: Int, code: String, msg: String, extra: Map<String, Any?> = emptyMap()): StubResponse =
        StubResponse.json(status, StubJson.obj("code" to status, "error_code" to code, "msg" to msg, *extra.map { it.key to it.value }.toTypedArray()))

    private fun sendMail(u: AuthUser, kind: String, redirectTo: String?, pkce: Boolean = false) {
        val token = StubJson.randomToken(18)
        linkTokens[token] = u.id to kind
        if (pkce) pkceLinks += token
        val link = buildString {
            append(StubServer.BASE_URL).append("/auth/v1/verify?token=").append(token).append("&type=").append(kind)
            if (!redirectTo.isNullOrBlank()) append("&redirect_to=").append(URLEncoder.encode(redirectTo, Charsets.UTF_8))
        }
        if (kind == "signup") u.confirmationSentAt = StubJson.now() else u.recoverySentAt = StubJson.now()
        StubServer.mailboxList += StubMail(u.email, kind, link, token, StubJson.now())
    }

    private fun validEmail(e: String) = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(e)

    fun handle(req: StubRequest): StubResponse {
        val sub = req.path.removePrefix("/auth/v1/").trimEnd('/')
        // The browser-facing pages (Google stand-in, email links) carry no apikey.
        if (sub != "authorize" && sub != "verify" || req.method != "GET") {
            if (req.header("apikey") != StubServer.ANON_KEY) return err(401, "no_api_key", "No API key found in request")
        }
        return when ("${req.method} $sub") {
            "POST signup" -> signup(req)
            "GET verify" -> verifyLink(req)
            "POST verify" -> verifyOtp(req)
            "POST token" -> token(req)
            "GET user" -> userForToken(req.bearer)?.let { StubResponse.json(200, userJson(it)) } ?: badJwt()
            "PUT user" -> updateUser(req)
            "DELETE user" -> if (StubServer.failDeleteUser.getAndUpdate { maxOf(0, it - 1) } > 0) err(500, "unexpected_failure", "Database error deleting user") else deleteUser(req)
            "POST logout" -> logout(req)
            "POST resend" -> resend(req)
            "POST recover" -> recover(req)
            "GET authorize" -> authorize(req)
            "GET settings" -> StubResponse.json(200, StubJson.obj(
                "external" to mapOf("email" to true, "google" to true),
                "disable_signup" to false,
                "mailer_autoconfirm" to false,
            ))
            else -> err(404, "not_found", "no auth route ${req.method} $sub")
        }
    }

    private fun badJwt() = err(401, "bad_jwt", "invalid JWT: unable to parse or verify signature, token is expired")

    private fun signup(req: StubRequest): StubResponse {
        val body = req.jsonObject()
        val email = StubJson.text(body["email"])?.trim().orEmpty()
        val password = StubJson.text(body["password"]).orEmpty()
        if (!validEmail(email)) return err(400, "validation_failed", "Unable to validate email address: invalid format")
        if (password.length < 6) {
            return err(422, "weak_password", "Password should be at least 6 characters.", mapOf("weak_password" to mapOf("reasons" to listOf("length"))))
        }
        val existing = userByEmail(email)
        if (existing != null && existing.confirmedAt != null) return err(422, "user_already_exists", "User already registered")
        val metadata = (body["data"] as? JsonObject).orEmpty()
        val u = if (existing != null) {
            existing.password = password
            existing.userMetadata = LinkedHashMap(existing.userMetadata).apply { putAll(metadata) }
            existing
        } else {
            createUser(StubJson.uuid(), email, password, confirmed = false, metadata = metadata)
        }
        sendMail(u, "signup", req.param("redirect_to"), pkce = body["code_challenge"] != null)
        // The email still needs confirming, but (unverified sign-ins allowed) the answer carries a session for the new user.
        return StubResponse.json(200, issueSession(u))
    }

    private fun confirm(u: AuthUser) {
        if (u.confirmedAt == null) {
            u.confirmedAt = StubJson.now()
            u.updatedAt = u.confirmedAt!!
            u.userMetadata = LinkedHashMap(u.userMetadata).apply { put("email_verified", JsonPrimitive(true)) }
        }
    }

    private fun fragment(session: JsonObject, type: String): String {
        fun v(k: String) = URLEncoder.encode(StubJson.text(session[k]).orEmpty(), Charsets.UTF_8)
        return "access_token=${v("access_token")}&expires_at=${v("expires_at")}&expires_in=${v("expires_in")}" +
            "&refresh_token=${v("refresh_token")}&token_type=bearer&type=$type"
    }

    /** The email link: confirms (signup) or signs in (recovery). */
    private fun verifyLink(req: StubRequest): StubResponse {
        val token = req.param("token").orEmpty()
        val type = req.param("type").orEmpty()
        val redirect = req.param("redirect_to")
        val entry = linkTokens[token]
        if (entry == null || entry.second != type || users[entry.first] == null) {
            if (!redirect.isNullOrBlank()) {
                return StubResponse.redirect(303, "$redirect#error=access_denied&error_code=otp_expired&error_description=Email+link+is+invalid+or+has+expired")
            }
            return err(403, "otp_expired", "Email link is invalid or has expired")
        }
        linkTokens.remove(token)
        val pkce = pkceLinks.remove(token)
        val u = users.getValue(entry.first)
        confirm(u)
        if (!redirect.isNullOrBlank() && pkce) {
            val code = StubJson.uuid()
            authCodes[code] = u.id
            return StubResponse.redirect(303, redirect + (if ('?' in redirect) "&" else "?") + "code=$code")
        }
        if (redirect.isNullOrBlank()) {
            val what = if (type == "signup") "Your email is confirmed." else "Link accepted."
            return StubResponse.text(200, "<html><body><p>$what You can return to the app.</p></body></html>", "text/html; charset=utf-8")
        }
        return StubResponse.redirect(303, "$redirect#" + fragment(issueSession(u), type))
    }

    private fun verifyOtp(req: StubRequest): StubResponse {
        val body = req.jsonObject()
        // The body's type is never read, so a pending link token of any kind verifies here.
        // GoTrue's verify endpoint requires a type that matches the token.
        val token = StubJson.text(body["token_hash"]) ?: StubJson.text(body["token"]).orEmpty()
        val entry = linkTokens[token] ?: return err(403, "otp_expired", "Token has expired or is invalid")
        val u = users[entry.first] ?: return err(403, "otp_expired", "Token has expired or is invalid")
        linkTokens.remove(token)
        confirm(u)
        return StubResponse.json(200, issueSession(u))
    }

    private fun token(req: StubRequest): StubResponse {
        val body = req.jsonObject()
        return when (req.param("grant_type")) {
            "password" -> {
                val email = StubJson.text(body["email"])?.trim().orEmpty()
                val password = StubJson.text(body["password"]).orEmpty()
                val u = userByEmail(email)
                if (u == null || u.password == null || u.password != password) {
                    return err(400, "invalid_credentials", "Invalid login credentials")
                }
                if (u.confirmedAt == null) return err(400, "email_not_confirmed", "Email not confirmed")
                StubResponse.json(200, issueSession(u))
            }
            "refresh_token" -> {
                val rt = StubJson.text(body["refresh_token"]).orEmpty()
                val uid = refreshTokens[rt] ?: return err(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                val u = users[uid] ?: return err(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                // The used refresh token stays valid and this session adds another one. GoTrue
                // rotates refresh tokens and revokes the one that was used.
                StubResponse.json(200, issueSession(u))
            }
            "pkce" -> {
                // Only auth_code is read. The code_verifier is never compared with the
                // code_challenge, which GoTrue checks before issuing a session.
                val code = StubJson.text(body["auth_code"]).orEmpty()
                val uid = authCodes.remove(code) ?: return err(400, "flow_state_not_found", "invalid flow state, no valid flow state found")
                val u = users[uid] ?: return err(400, "user_not_found", "User not found")
                StubResponse.json(200, issueSession(u))
            }
            else -> err(400, "unsupported_grant_type", "unsupported_grant_type")
        }
    }

    private fun updateUser(req: StubRequest): StubResponse {
        val u = userForToken(req.bearer) ?: return badJwt()
        val body = req.jsonObject()
        StubJson.text(body["password"])?.let {
            if (it.length < 6) return err(422, "weak_password", "Password should be at least 6 characters.", mapOf("weak_password" to mapOf("reasons" to listOf("length"))))
            u.password = it
        }
        (body["data"] as? JsonObject)?.let { u.userMetadata = LinkedHashMap(u.userMetadata).apply { putAll(it) } }
        // The new email takes effect at once and no confirmation mail is sent. GoTrue, with
        // autoconfirm off, mails a confirmation for an email change before applying it.
        StubJson.text(body["email"])?.let { u.email = it.trim() }
        u.updatedAt = StubJson.now()
        return StubResponse.json(200, userJson(u))
    }

    /** Removes the signed-in account; its `app_users` row and favourites go with it. */
    private fun deleteUser(req: StubRequest): StubResponse {
        val u = userForToken(req.bearer) ?: return badJwt()
        users.remove(u.id)
        revokeAll(u.id)
        StubRest.table("app_users")?.removeIf { StubJson.text(it["supabase_user_id"]) == u.id }
        StubRest.table("user_favorite_merchants")?.removeIf { StubJson.text(it["user_id"]) == u.id }
        return StubResponse.json(200, JsonObject(emptyMap()))
    }

    private fun logout(req: StubRequest): StubResponse {
        val token = req.bearer
        val u = userForToken(token) ?: return badJwt()
        when (req.param("scope") ?: "global") {
            "local" -> accessTokens.remove(token)
            "others" -> accessTokens.entries.removeIf { it.value.userId == u.id && it.key != token }
            else -> revokeAll(u.id)
        }
        return StubResponse.empty(204)
    }

    private fun resend(req: StubRequest): StubResponse {
        val body = req.jsonObject()
        val email = StubJson.text(body["email"]).orEmpty()
        val type = StubJson.text(body["type"]).orEmpty()
        val u = userByEmail(email)
        if (type == "signup" && u != null && u.confirmedAt == null) sendMail(u, "signup", req.param("redirect_to"))
        return StubResponse.json(200, JsonObject(emptyMap()))
    }

    private fun recover(req: StubRequest): StubResponse {
        val email = StubJson.text(req.jsonObject()["email"]).orEmpty()
        if (email.isBlank()) return err(400, "validation_failed", "Password recovery requires an email")
        userByEmail(email)?.let { sendMail(it, "recovery", req.param("redirect_to"), pkce = req.jsonObject()["code_challenge"] != null) }
        return StubResponse.json(200, JsonObject(emptyMap()))
    }

    /** Plain stand-in for Google's sign-in page: signs in the stand-in Google account at once and goes back to the app. */
    private fun authorize(req: StubRequest): StubResponse {
        val provider = req.param("provider").orEmpty()
        if (provider != "google") return err(400, "validation_failed", "Unsupported provider: provider is not enabled")
        val redirect = req.param("redirect_to")?.takeIf { it.isNotBlank() } ?: StubServer.defaultOAuthRedirect
        val email = StubServer.googleAccountEmail
        val u = userByEmail(email)?.also {
            confirm(it)
            if ("google" !in it.providers) it.providers += "google"
        } ?: createUser(
            StubJson.uuid(), email, password = null, confirmed = true,
            metadata = mapOf(
                "full_name" to JsonPrimitive(StubServer.googleAccountName),
                "name" to JsonPrimitive(StubServer.googleAccountName),
                "iss" to JsonPrimitive("https://accounts.google.com"),
                "provider_id" to JsonPrimitive("g-" + email.hashCode().toUInt()),
            ),
            provider = "google",
        )
        if (!req.param("code_challenge").isNullOrBlank()) {
            val code = StubJson.uuid()
            authCodes[code] = u.id
            val sep = if ('?' in redirect) '&' else '?'
            return StubResponse.redirect(302, "$redirect${sep}code=$code")
        }
        return StubResponse.redirect(302, "$redirect#" + fragment(issueSession(u), "signup").replace("&type=signup", "&provider_token=stub-google-token"))
    }
}

private fun JsonObject?.orEmpty(): Map<String, JsonElement> = this ?: emptyMap()
