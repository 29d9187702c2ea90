/*
 * API failures: either a fixed account-mismatch case, or an HTTP status with a body snippet.
 */
package me.besti.bestiapp.data.remote

sealed class BestiApiException(message: String) : Exception(message) {
    data object AccountMismatch : BestiApiException("Account mismatch (409)")
    data class Http(val code: Int, val snippet: String) : BestiApiException("HTTP $code: $snippet")
}
