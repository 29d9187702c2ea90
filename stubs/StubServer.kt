// Stands in for the Besti backend host at http://localhost:54321 (Supabase auth, REST and storage, the app's own API, Google Places); the tests' entry point.
package besti.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.BindException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** An account of the seed data. */
data class StubAccount(
    val email: String,
    val password: String,
    /** Supabase auth user id (null for the legacy account, which has none until it is migrated). */
    val userId: String?,
    val firebaseUid: String,
    val name: String,
)

/** A message the stand-in "sent" (sign-up confirmation, password recovery). */
data class StubMail(
    val to: String,
    /** `signup` or `recovery`. */
    val kind: String,
    /** The link a person would open; GET it (see [StubServer.openLink]) to act on it. */
    val link: String,
    val token: String,
    val sentAt: String,
)

/** What opening a link gave: HTTP status and, for a redirect, where it points. */
data class StubLinkResult(val status: Int, val location: String?)

/**
 * The backend stand-in. [start] once (idempotent), [reset] between tests to reload the seed data.
 * All state is in memory and guarded by one lock.
 */
object StubServer {
    const val PORT = 54321
    const val BASE_URL = "http://localhost:54321"
    const val ANON_KEY = "besti-local-anon-key"
    const val PROFILE_BUCKET = "ProfilePictures"
    const val MEDIA_BUCKET = "MerchantMedia"

    /** The point the seed merchants sit around (lower Manhattan). */
    const val ANCHOR_LAT = 40.7128
    const val ANCHOR_LNG = -74.0060

    /** Signed-up, confirmed account with an `app_users` row; author of several seed places. */
    val seedAccount = StubAccount("ana@besti.test", "Passw0rd!", "11111111-1111-4111-8111-111111111111", "11111111-1111-4111-8111-111111111111", "Ana Rivera")

    /** A second confirmed account; author of the other seed places and posts. */
    val otherAccount = StubAccount("ben@besti.test", "Passw0rd!", "22222222-2222-4222-8222-222222222222", "22222222-2222-4222-8222-222222222222", "Ben Okafor")

    /** Legacy (pre-Supabase) account: only `/api/auth/migrate-password` can turn it into an auth account. */
    val legacyAccount = StubAccount("legacy@besti.test", "Legacy123!", null, "legacyFirebaseUid0001", "Lena Legacy")

    /** The account the stand-in Google sign-in signs in as (created on first use). */
    @Volatile var googleAccountEmail: String = "gina.google@besti.test"
    @Volatile var googleAccountName: String = "Gina Google"

    /** Where the Google stand-in sends the browser back to when the request names no `redirect_to`. */
    @Volatile var defaultOAuthRedirect: String = "me.besti.bestiapp://login-callback"

    internal val lock = Any()
    internal val mailboxList = mutableListOf<StubMail>()
    private val requestLogList = mutableListOf<String>()
    internal val failSearches = AtomicInteger(0)
    internal val failDeleteUser = AtomicInteger(0)
    private val servers = mutableListOf<HttpServer>()
    private var loaded = false

    /** Messages sent so far (newest last). */
    val mailbox: List<StubMail> get() = synchronized(lock) { mailboxList.toList() }

    /** `METHOD /path?query` of every request served since the last [reset]. */
    val requestLog: List<String> get() = synchronized(lock) { requestLogList.toList() }

    /**
     * Starts the server on [PORT] (no-op when already running) with the seed data loaded. Each Robolectric sandbox
     * loads its own copy of this class; a copy started in another sandbox is stopped so that this one (whose state
     * the running test sees) serves the port.
     */
    @JvmStatic
    fun start() {
        synchronized(lock) {
            if (!loaded) {
                StubSeed.load()
                loaded = true
            }
            if (servers.isNotEmpty()) return
            (System.getProperties()[OWNER_KEY] as? Runnable)?.run()
            val pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "besti-stub").apply { isDaemon = true } }
            servers += bindWithRetry(InetAddress.getByName("127.0.0.1"), pool)
            // "localhost" may resolve to ::1 first; serve there too when the machine has IPv6 loopback.
            runCatching { servers += bindWithRetry(InetAddress.getByName("::1"), pool, attempts = 1) }
            val stopper = Runnable { stop(); pool.shutdownNow() }
            ownStopper = stopper
            System.getProperties()[OWNER_KEY] = stopper
        }
    }

    private const val OWNER_KEY = "besti.stubs.server.stopper"
    private var ownStopper: Runnable? = null

    private fun bindWithRetry(address: InetAddress, pool: Executor, attempts: Int = 50): HttpServer {
        var last: Exception? = null
        repeat(attempts) {
            try {
                val server = HttpServer.create(InetSocketAddress(address, PORT), 64)
                server.createContext("/") { handle(it) }
                server.executor = pool
                server.start()
                return server
            } catch (e: BindException) {
                last = e
                Thread.sleep(100)
            }
        }
        throw IllegalStateException("port $PORT on $address is taken", last)
    }

    /** Stops the server (tests normally leave it running for the whole JVM). */
    @JvmStatic
    fun stop() {
        synchronized(lock) {
            servers.forEach { it.stop(0) }
            servers.clear()
            val props = System.getProperties()
            if (ownStopper != null && props[OWNER_KEY] === ownStopper) props.remove(OWNER_KEY)
            ownStopper = null
        }
    }

    /** Reloads the seed data: tables, storage, auth accounts, tokens; clears mailbox, log and switches. */
    @JvmStatic
    fun reset() {
        synchronized(lock) {
            StubSeed.load()
            loaded = true
            mailboxList.clear()
            requestLogList.clear()
            failSearches.set(0)
            StubAppApi.chatAdminOnly = false
            StubAppApi.chatRequests.clear()
            StubAppApi.searchHolds.clear()
            StubAppApi.heldSearches.clear()
            failDeleteUser.set(0)
            googleAccountEmail = "gina.google@besti.test"
            googleAccountName = "Gina Google"
        }
    }

    /** Makes the next [times] calls of `DELETE /auth/v1/user` answer HTTP 500 (the account stays). */
    @JvmStatic
    fun failNextDeleteUser(times: Int = 1) {
        failDeleteUser.set(times)
    }

    /** Makes the next [times] calls of `/api/places/search` answer HTTP 500. */
    @JvmStatic
    fun failNextSearch(times: Int = 1) {
        failSearches.set(times)
    }

    /** Invalidates every access token issued so far (refresh tokens stay valid), as if they expired. */
    @JvmStatic
    fun expireAccessTokens() {
        synchronized(lock) { StubAuth.accessTokens.clear() }
    }

    /** A snapshot of a table's rows. */
    @JvmStatic
    fun rows(table: String): List<JsonObject> = synchronized(lock) {
        StubRest.table(table)?.map { JsonObject(LinkedHashMap(it)) }.orEmpty()
    }

    /** The rows of [table] whose [column] has the text [value]. */
    @JvmStatic
    fun rowsWhere(table: String, column: String, value: String): List<JsonObject> =
        rows(table).filter { StubJson.text(it[column]) == value }

    /** Inserts a row as the database would (defaults filled), e.g. to set up a test. */
    @JvmStatic
    fun insertRow(table: String, row: Map<String, Any?>) {
        synchronized(lock) {
            val t = StubRest.table(table) ?: error("unknown table $table")
            t += StubRest.withDefaults(table, row.mapValues { StubJson.el(it.value) })
        }
    }

    /** Object paths stored in [bucket]. */
    @JvmStatic
    fun storagePaths(bucket: String): List<String> = synchronized(lock) { StubStorage.buckets[bucket]?.keys?.toList().orEmpty() }

    /** The bytes stored at [path] in [bucket], or null. */
    @JvmStatic
    fun storageObject(bucket: String, path: String): ByteArray? = synchronized(lock) { StubStorage.buckets[bucket]?.get(path)?.bytes }

    /** Email and confirmation state of the auth account with [email], or null when there is none. */
    @JvmStatic
    fun authAccount(email: String): Map<String, JsonElement>? = synchronized(lock) {
        StubAuth.users.values.firstOrNull { it.email.equals(email, ignoreCase = true) }?.let { StubAuth.userJson(it) }
    }

    /** The newest mail of [kind] to [email], or null. */
    @JvmStatic
    fun lastMail(email: String, kind: String = "signup"): StubMail? =
        mailbox.lastOrNull { it.to.equals(email, ignoreCase = true) && it.kind == kind }

    /**
     * Opens [link] as a browser would (GET, redirects not followed). A link with `redirect_to` answers 303 with the
     * app deep link (session in the fragment) as [StubLinkResult.location]; one without answers a 200 page.
     */
    @JvmStatic
    fun openLink(link: String): StubLinkResult {
        val c = URL(link).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        return try { StubLinkResult(c.responseCode, c.getHeaderField("Location")) } finally { c.disconnect() }
    }

    private fun handle(ex: HttpExchange) {
        val res = try {
            val req = StubRequest.from(ex)
            StubAppApi.awaitSearchHold(req)
            synchronized(lock) {
                requestLogList += req.method + " " + ex.requestURI.toString()
                route(req)
            }
        } catch (t: Throwable) {
            // Any exception, from parsing or from a handler, becomes a 500 carrying the
            // exception's class name and message, a body the real services never send.
            StubJson.error(500, "stub failure: ${t::class.java.simpleName}: ${t.message}")
        }
        try {
            res.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            if (res.contentType != null) ex.responseHeaders.set("Content-Type", res.contentType)
            val noBody = res.body.isEmpty() || ex.requestMethod.equals("HEAD", ignoreCase = true)
            ex.sendResponseHeaders(res.status, if (noBody) -1 else res.body.size.toLong())
            if (!noBody) ex.responseBody.use { it.write(res.body) }
        } finally {
            ex.close()
        }
    }

    private fun route(req: StubRequest): StubResponse {
        val p = req.path
        return when {
            p.startsWith("/auth/v1/") -> StubAuth.handle(req)
            p.startsWith("/rest/v1/") -> StubRest.handle(req)
            p.startsWith("/storage/v1/") -> StubStorage.handle(req)
            p.startsWith("/api/") -> StubAppApi.handle(req)
            p.startsWith("/maps/api/place/") -> StubGooglePlaces.handle(req)
            p == "/" -> StubResponse.text(200, "besti backend stand-in")
            else -> StubJson.error(404, "no route for ${req.method} $p")
        }
    }
}
