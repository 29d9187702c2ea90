/*
 * Formats trace text for Explore discovery traffic: Supabase RPC calls with pretty-printed
 * parameters, a PostgREST merchants GET rebuilt as one URL line, and page requests and results.
 * Each public hook hands emit a lambda that builds the message, not a finished string, so the text
 * is only assembled if emit invokes it. Query text is cut short and JSON-quoted through
 * toLogString and jsonQuote. The only shared state is the Json formatter.
 */
package me.besti.bestiapp.debug

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Trace hooks for Explore discovery: Supabase RPC calls, PostgREST merchant queries and paging.
 *
 * [emit] is currently a no-op, so none of the messages are written to logcat.
 */
object ExploreApiTrace {
    /**
     * Public tag constant; postgrestSlice puts it in its header line.
     */
    const val TAG = "BestiExploreAPI"

    /**
     * Here this formatter only encodes, so prettyPrint sets the multi-line layout and
     * ignoreUnknownKeys has no effect on the output.
     */
    private val pretty = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }

    /** Traces a Supabase RPC call with its parameters. */
    fun rpcCall(function: String, params: JsonObject) {
        emit {
            buildString {
                appendLine("=== ExploreApi → Supabase RPC (via rpc) ===")
                appendLine("fn: $function")
                appendLine("params (JSON):")
                // The JsonObject serializer is passed explicitly, so the parameter tree prints as
                // indented JSON under the header lines.
                appendLine(pretty.encodeToString(JsonObject.serializer(), params))
            }
        }
    }

    /** Traces a PostgREST merchants GET as a copyable URL. */
    @Throws(UnsupportedEncodingException::class)
    fun postgrestMerchantsLight(
        supabaseBaseUrl: String,
        selectColumnsSnippet: String,
        ilikeSafe: String,
        order: String,
        limit: Long,
        rowsReturned: Int,
        sortedWindowFirstId: String?,
    ) {
        // Stripping trailing slashes keeps the join with a path that starts with '/' to a single
        // slash, so "base/" plus "/rest/v1/merchants" gives "base/rest/v1/merchants".
        val host = supabaseBaseUrl.trimEnd('/')
        // URLEncoder does form encoding: commas become %2C and spaces become '+', so the select
        // list stays inside one query parameter.
        val sel = URLEncoder.encode(selectColumnsSnippet, Charsets.UTF_8.name())
        // The search term is wrapped in % wildcards before encoding, so "cafe" becomes
        // "%25cafe%25"; an empty term yields null and the name filter is left out.
        val ilikeEncoded =
            if (ilikeSafe.isNotEmpty()) URLEncoder.encode("%$ilikeSafe%", Charsets.UTF_8.name()) else null
        val path = "/rest/v1/merchants"
        emit {
            // The URL is built with append calls and ended with appendLine so it stays on one
            // copyable line; trimEnd drops the last newline.
            buildString {
                appendLine("── Test query ─────────────────────────────────────────────────")
                append("$host$path?select=$sel")
                if (ilikeEncoded != null) append("&name=ilike.$ilikeEncoded")
                appendLine("&order=$order&limit=$limit")
                // A missing first id prints as the literal text null.
                appendLine("rows=$rowsReturned firstId=${sortedWindowFirstId ?: "null"}")
                appendLine("→ PATH  $path")
            }.trimEnd()
        }
    }

    fun postgrestSlice(
        maxCandidates: Int,
        sliceFrom: Int,
        sliceToExclusive: Int,
    ) {
        emit {
            buildString {
                appendLine("── Slice → card metadata ($TAG) ──")
            }
        }
    }

    fun httpsSearchGet(fullUrl: String) {
        emit { "HTTPS GET $fullUrl" }
    }

    fun explorePageRequest(
        page: Int,
        perPage: Int,
        queryRaw: String,
        centerLatitude: Double?,
        centerLongitude: Double?,
        distanceKm: Double,
        clientSliceFrom: Int,
        clientSliceToExclusive: Int,
    ) {
        // Only page, perPage and the quoted query go into the message.
        emit {
            "Page request page=$page perPage=$perPage q=${queryRaw.toLogString()}"
        }
    }

    fun explorePageResult(path: String, placeCount: Int, firstPlaceSummary: String?) {
        emit {
            buildString {
            }.trimEnd()
        }
    }

    /**
     * The query is cut to its first 200 characters before quoting, so escaping can make the quoted
     * result longer than 200.
     */
    private fun String.toLogString() =
        jsonQuote(take(200))

    /**
     * Wraps the text in double quotes and escapes backslash, quote, newline, carriage return and
     * tab; every other character passes through unchanged, so a"b becomes "a\"b".
     */
    private fun jsonQuote(s: String): String {
        val quoted = StringBuilder("\"")
        for (ch in s) {
            when (ch) {
                '\\' -> quoted.append("\\\\")
                '"' -> quoted.append("\\\"")
                '\n' -> quoted.append("\\n")
                '\r' -> quoted.append("\\r")
                '\t' -> quoted.append("\\t")
                else -> quoted.append(ch)
            }
        }
        quoted.append('"')
        return quoted.toString()
    }

    /**
     * Inline with crossinline, so each caller's lambda is inlined but cannot return from the
     * caller; because the body never calls buildMessage, none of the buildString work runs.
     */
    private inline fun emit(crossinline buildMessage: () -> String) {
    }
}
